/*
 * Runs a radio playlist screen. It builds or loads the station list, drives playback through
 * AudioService and downloads through AudioCacheService, and keeps the list rows, transport
 * buttons, title and time label in step with what those services report. On creation it either
 * asks Radio134905_PlaylistManager to load a saved list, with expansion from resources as the
 * fallback, or builds the list directly from resource arrays. The manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then swap in the new list, hand it to the playback service and
 * rebind the adapter. Playback commands leave as service intents, and state, position and title
 * changes return through local broadcast receivers that are registered in onStart and removed in
 * onStop. Playback broadcasts change the controls only while the service holds a playlist matching
 * this screen's list. Track context-menu actions set ringtones through a permission chain, share
 * text, open track info dialogs and start or cancel cache downloads.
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
 * Radio screen: lists the station playlist and controls playback through the AudioService.
 */
public class Radio134905 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings the cache records for each playlist item back in line with the
     * files on disk and, when a playback service is bound, with what that service is currently
     * playing. The activity field must be assigned before execute, because doInBackground
     * dereferences it with no null check. The result tells onPostExecute whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Owning screen. It is read on the worker thread for its playlist and services, and on the
         * main thread in onPostExecute for its list view.
         */
        Radio134905 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever any cache record is written, so the list is redrawn only when something
            // changed. It stays false when either the playlist or the cache service is null,
            // because then no loop runs.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled this is false, so every fileExists test below is false
                // as well. Cached items then lose their flag, and DOWNLOADED items drop back to
                // NONE, whether or not their files still exist.
                final boolean keepCache = CacheSettings.isCacheEnabled();
                // Gates the hand-off of QUEUED items to the downloader. With auto-download off,
                // queued records are left as they are.
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, the pass also rewrites the PLAYING, STREAMING, PAUSED
                // and STOPPED states to match the service. Without one, the else branch below only
                // runs the two file-existence checks.
                if (activity.audioService != null) {
                    // The service's current item is compared with items here only when the service
                    // holds this same list. Otherwise an empty item stands in, and no row counts
                    // as currently played.
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) { currentItem = activity.audioService.getCurrentItem(); }
                    else { currentItem = AudioItem.empty(); }

                    // The size is read once before the loop, and the loop ends early when the task
                    // is cancelled, for example from onStop. Records already written before the
                    // cancel keep their new values.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // Marks the row that the service is on right now. It decides both the
                            // stale-state reset and the live-state copy further down.
                            final boolean currentlyPlayed = item.isSameAs(currentItem);

                            // Items with no cache record are skipped here, but they can still
                            // receive a live playing state in the block after this one.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached whose file name is empty or whose
                                // file has vanished loses its cached flag. A DOWNLOADED record
                                // that is not yet flagged gets the flag if its file exists, and
                                // otherwise goes back to NONE. Both DOWNLOADED outcomes count as
                                // an update.
                                if (cacheItem.cached) {
                                    // Check if the file still exists
                                    final boolean fileExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    // Only a missing file counts as a change here. A cached item
                                    // whose file is still present is left untouched and does not
                                    // trigger a redraw.
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file still exists
                                    final boolean fileExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The QUEUED and playing checks below both use this state, taken
                                // from the cacheItem fetched at the top of this iteration.
                                final CacheItem.CacheState state = cacheItem.state;

                                // A queued record starts downloading only when auto-download is
                                // on, the item reports itself downloadable, and it is not a live
                                // stream. Live streams stay queued.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queue for download first, if necessary
                                        activity.cacheService.queueDownload(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) { // Currently played..
                                    // A record still marked PLAYING or STREAMING is marked STOPPED
                                    // unless it is the service's current item in the service's own
                                    // list. For example, after the user switches to another track,
                                    // the old row stops showing as playing.
                                    if (!samePlaylist || !currentlyPlayed) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record is overwritten with the service's live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused. When
                            // the service is stopped nothing is written, so a stale STOPPED or
                            // other state stays as it is.
                            if (samePlaylist && currentlyPlayed) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                	// Service-less variant of the loop. It applies only the cached-flag and
                	// DOWNLOADED file checks, using the same rules as above, and leaves every
                	// playing-related state alone.
                	final int count = activity.playlist.size();
                	for (int i = 0; i < count && !isCancelled(); ++i) {
                		AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                        	final String uri = item.uri;
                		    if (activity.cacheService.isTracked(uri)) {
                		        CacheItem cacheItem = activity.cacheService.getItem(uri);
                		        if (cacheItem.cached) {
                		            // Check if the file still exists
	        					    final boolean fileExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
	                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                			        if (!fileExists) {
                			            activity.cacheService.setItemFlag(uri, false);
                			            updated = true;
                			        }

                				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
	        					    if (fileExists) {
                			            activity.cacheService.setItemFlag(uri, true);
                			        } else {
                            			activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                			        }
                    			    updated = true;
                				}
                    		}
                        }
                	}
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so that onPostExecute receives the flag on the main thread.
            return Boolean.valueOf(updated);
        }

        /**
         * Cancellation needs no cleanup, because every cache write has already been made through
         * the service.
         */
        @Override protected final void onCancelled() {
            // Nothing to do - just finish
        }

        /**
         * Runs on the main thread. A full notifyDataSetChanged rebinds every visible row, so rows
         * pick up the cache states written on the worker thread. Nothing is redrawn when the task
         * was cancelled, when nothing changed, or when the list view is gone.
         */
        @Override protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Key in the activity's private preferences for the first fully visible row. saveListState
     * writes it and restoreListScroll reads it.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * Shared by all instances; isParentReachable asks it with the "material" tag.
     */
    private static MivorioActivity.ParentChecker activityHelper =     new MivorioActivity.ParentChecker();

    /**
     * Folder assigned to every playlist this screen builds. It is also the asset folder prefix
     * used when opening an asset track without a loaded playlist.
     */
    private static final String STORAGE_KEY = "Radio134905/radio_playlist_25";
    /**
     * File name the playlist manager loads from and saves to, for LOAD, SAVE and EXPAND alike.
     */
    private static final String PLAYLIST_FILENAME = "Radio134905_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is the maximum age passed with the LOAD
     * request, unless track info was showing at rotation, in which case zero is passed.
     */
    private static final long CACHE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Id of the finished track info dialog. The progress dialog shown while info is fetched uses
     * the literal id 3.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Written into the service's playerType and into play intents, wherever this screen hands its
     * list or a command to the service.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Serve both as runtime-permission request codes and as the permissionRequestCode value
     * replayed after the write-settings screen returns.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * A context menu item's group id selects the action, while its item id carries the playlist
     * index, which is how onContextItemSelected recovers the row.
     */
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_TRACK_INFO = 6;
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_STREAM = 15;
    private static final int CM_GROUP_PAUSE_PLAYING = 16;
    private static final int CM_GROUP_STOP_PLAYING = 17;
    private static final int CM_GROUP_START_OVER = 18;
    private static final int CM_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Saved-state keys for the track info dialog; onSaveInstanceState writes them and onCreate
     * reads them back after rotation.
     */
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_PENDING_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Saved-state keys for the refresh spinner, the refresh item, the expandable flag and the
     * title label.
     */
    private static final String BUNDLE_PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * -1 means not yet resolved; onCreate fills it from the app's accent colour. It is then passed
     * to AppInfo.getAppName when building fallback share text.
     */
    int defaultThemeColor = -1;
    private int toolbarColor;
    /**
     * -1 means no sound-setting request is pending. Both fields are set before any permission
     * dialog opens and cleared once the request is refused or finished, so a later callback with
     * nothing pending does nothing.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so a quick series of mode changes replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors. It keeps this initial value only when no toolbar theme
     * resolves and no explicit colour was given.
     */
    private int titleColor = -536870913;
    private int accentColor = -536870913;
    private String statusText;

    /**
     * Both flags guard bindService. bindRequested blocks a second bind from onStart or playTrack
     * while one is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Per-action switches for the track context menu. Each is checked both when the menu is built
     * and again when an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped by each blink step.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from worker
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, and
     * reset to -1, by whichever of onServiceConnected and refreshPlaylistView first sees both a
     * playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters it and nulls it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in the connection callbacks. Every use checks for null because binding
     * is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionTask cacheConnectionTask;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo writes them and they are saved in the
     * bundle, so the dialog can be refilled after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the track info menu action and read by
     * onPrepareDialog for the progress dialog. showTrackInfo, cancelling the progress dialog and
     * onDestroy clear it, and it survives rotation as a parcelable.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a live stream whose uri equals it skips the
     * metadata fetch. Declared volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastHtml;

    /**
     * True when the track resources call for expansion by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Once both the playlist and the
     * service are available, track 0 is played, but only if the service is idle for this list.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, and cleared in onPause.
     */
    private boolean retainingInstance;
 
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and also null when the refresh item was removed. In
     * those cases showRefreshButton records its request in progressRunning instead.
     */
    private MenuItem refreshItem;
    /**
     * Pending request to expand the refresh item. It is honoured in onCreateOptionsMenu once the
     * item exists.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. It is saved across rotation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Current list, shared with the adapter and, after the service connects with a matching list,
     * the very object held by the service.
     */
    private Playlist playlist;

    /**
     * These views are looked up lazily with findViewById whenever the field is null. onStop clears
     * seekBar and trackTitleView, so they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** This connection runs on the main thread */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Wires this screen to the playback service. It first refreshes the labels and restarts
        // the blink if a paused track of this list is showing. It then reconciles the service's
        // list with this one and finally consumes any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder obj) {
            // The binder exposes the service through serviceRef. Everything later in this callback
            // guards against audioService being null.
            audioService = (AudioService) ((ServiceBinder) obj).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-off below, so it only shows something when the service
            // already holds a list matching this one.
            updateNowPlaying();          
            
            // A paused track of this list blinks its time label right away, rather than waiting
            // for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) { 
            	if (audioService.getState() == AudioService.PlaybackState.Paused) {
                	if (blinkHelper != null) {
                		blinkHelper.start();
                	}
                }
            }

            // If the service holds no tracks, this list is installed without auto-start. If the
            // service holds a matching list, the service's copy replaces this one, so both share
            // one object with its current index and state, and the adapter is moved to it. A
            // different non-empty list is left in place.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist(); // service may have playlist in memory
                if (newPlaylist == null || newPlaylist.size() == 0) { // service's playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                } else {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    	if (adapter != null) { adapter.setPlaylist(newPlaylist); }
                    }
                }

                // Computed after the hand-off above, so an empty service list that just received
                // this list counts as matching.
                boolean playingCurrentlyList = playlist.matches(audioService.getPlaylist());
                // Example: with AutoPlayTrack 2 and a stopped service, track 2 plays. It also
                // plays when the service is paused on another screen's list. If the service is
                // playing anything, or is paused on this list, nothing starts, but both auto-play
                // flags are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentlyList)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentlyList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag changes. audioService keeps its last reference until onDestroy
        // clears it.
        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /** This connection runs on the main thread */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder obj) {
            // From here on, the cache task and the menu actions can call the service directly
            // instead of sending start intents.
            cacheService = (AudioCacheService) ((ServiceBinder) obj).serviceRef.get();
            cacheBound = true;

            // The shared cache file is set first, and then the screen-specific file is passed to
            // mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134905_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Clearing the task field lets a later connection attempt start fresh.
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };

    /** Receives playback updates from the service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service's playlist matches this screen's list, so
         * playback belonging to another screen never moves these controls. The action then decides
         * which labels, buttons and rows are updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) { return; }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, the blink stops with the label forced visible, and the seek bar and
                    // time reset to zero.
                    case Preparing:
                    	if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                        	blinkHelper.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        // Reset the progress control and time view
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                        	blinkHelper.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads the no-track text. For
                        // example, "Tune" becomes empty, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes title, time and the one-second progress loop through
                    // updateNowPlaying, and ends any blink.
                    case Playing:
                    	updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                        	blinkHelper.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // On pause the play button comes back and the time label starts blinking. The
                    // progress loop ends by itself, because it reposts only while playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                        	blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

        		// Rows are redrawn after every state change, so the row highlighting follows the
        		// service.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. While the service is stopped, a label
                // not already showing the no-track text is blanked instead of taking the new text.
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing special to do

            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) { setTrackTitle(message); }
            }
        }
    };

    /** Receives cache status updates; currently ignored */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Cache broadcasts routed here change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives ringtone update status from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and error actions are accepted, but neither shows anything.
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully

            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown for errors
            }
        }
    }

    /** Receives status updates from the playlist manager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
            // this screen, and its errors.
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, because afterwards the comparison would be
                // against the new list. It is true when the service exists and either holds no
                // list or holds one matching the old list. Without a service it is false, which
                // also guards the dereference further down.
                boolean playingCurrentList = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playingCurrentList = false;
                }
                // A loaded list always restarts with repeat off and with the shuffle mode from
                // getShuffleMode, whatever modes were stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is published through the manager's static slot. When the slot is
                // empty, this screen keeps its current list.
                Playlist newPlaylist = Radio134905_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current position onto the new list when the service was
                    // playing a matching list, then hands the list to the service.
                    syncServicePlaylist(playlist);
                    
                    // Rebinds the adapter and may start the pending auto-play, now that a list
                    // exists.
                    refreshPlaylistView();                

                    // Save the downloaded list to storage
                    savePlaylist();

                    // Only reached with a non-null service, because playingCurrentList is false
                    // without one.
                    if (playingCurrentList) {
	                    // Set the new playlist with the player service
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE;
	                }

                    // Labels are refreshed after the hand-off, so title and time reflect the
                    // service's position in the new list.
                    updateNowPlaying();

                    // A paused track of the new list starts its blink straight away.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist does not exist in storage
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded list, but it does not call savePlaylist;
                // expandPlaylist already passes SAVE_AFTER_EXPANDING true to the manager.
                boolean playingCurrentList = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playingCurrentList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio134905_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();                

                    if (playingCurrentList) {
	                    // Set the new playlist with the player service
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE;
	                }
	            }

                // Runs even when no new list was published, so the refresh spinner always stops
                // after an expansion reply.
                hideRefreshButton();
                
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong
                final String statusStr = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                // The STATUS extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING has
                // an effect, which is stopping the refresh spinner; every other status is ignored.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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
    };

    // blinks the time view while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        // Each step flips the time label between visible and invisible. Every caller that stops
        // the blinker sets the label VISIBLE afterwards, because a stop can leave it hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // periodically called to update seekbar / time view
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label. It reposts itself one
        // second later only while the service is playing, so the loop ends on its own on pause or
        // stop. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService == null) { return; }

            // The loop is posted on whichever view exists, so onStop removes pending callbacks
            // from both views.
            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // call again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // call again in a second
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Formats a track description
     *
     * @param item track info
     * @return "listening to" text with "title (artist, album, year)" and, if shown, the address
     */
    private String formatNowPlaying(AudioItem item) {
        // Builds the share text as "title (artist, album, year)", joining only the non-empty parts
        // with ", ". For example, title "Song", artist "A", no album and year "1999" give "Song
        // (A, 1999)". A remote item appends a space and its uri, and an untitled item uses its uri
        // alone. A null item leaves the description empty, but the result still goes through the
        // listening_to format.
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = itemTitle;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) { description += ", " + year; }
                        } else if (hasYear) { description += ", " + year; }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) { description += ", " + year; }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote items always show their address, even when a title was found.
                if (item.isRemote()) {
                    if (description.length() > 0) { description += " "; }
                    description += item.uri;
                }

            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description is wrapped in the localized listening_to string in every case.
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks permission then sets the item as ringtone, notification or alarm sound.
     *
     * @param requestCode REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM
     * @param index the item to modify
     */
    private void setSoundWithPermission(int requestCode, int index) {
        // The request is remembered so that the rationale dialog, onRequestPermissionsResult and
        // the write-settings return path can all finish it later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // When storage access is missing, a rationale dialog asks first if the platform suggests
        // one, and the system prompt follows only after OK. Otherwise the system prompt is shown
        // directly. Once granted, onRequestPermissionsResult finishes the request using
        // pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored request code, which at this point equals
                                        // the requestCode argument, so the result callback can
                                        // tell ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio134905.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    // Declining or dismissing the rationale abandons the request,
                                    // so nothing later acts on the remembered index.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // With storage access already granted, the request is carried out at once and the
            // pending state is cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared first, so that cancelling the now-closing progress dialog finds no task to
        // cancel, and a rotation saves no stale pending item.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the main-thread handler, so it may be called from a fetch task's worker
            // thread. Dialog 3 is removed and dialog 2 is shown with the collected text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // This compares references with the shared empty instance, so only real
                    // metadata builds the status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else { trackInfoTitle = item.title; }

                        StringBuilder builder = new StringBuilder();
                        String status;
                        // Five lines are built: online or offline status (status 0 reads offline),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        if (metadata.status == 0) {
                            status = getString(R.string.metadata_status_offline);
                        } else {
                            status = getString(R.string.metadata_status_online);
                        }
                        builder.append(status);
                        builder.append(lineSeparator);

                        String listeners;
                        listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        builder.append(listeners);
                        builder.append(lineSeparator);

                        String peakListeners;
                        peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        builder.append(peakListeners);
                        builder.append(lineSeparator);

                        String maxListeners;
                        maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        builder.append(maxListeners);
                        builder.append(lineSeparator);

                        String bitrate;
                        bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        builder.append(bitrate);
                        shoutcast = builder.toString();

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Opening fresh dialog content starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String track) {
        // True for a non-null uri that differs from lastHtml. A null uri gives false, which leads
        // onPrepareDialog to show empty metadata without fetching anything.
        return track != null && !track.equals(lastHtml);
    }

    /**
     * Shows a message to the user, using the existing toast or creating it if necessary
     *
     * @param message the message to show
     */
    private void showToast(String message) {
        // Null or empty messages are skipped, so callers can pass a null status to change a mode
        // silently.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio134905.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Binds the playlist to the list view and starts a pending auto-play.
     */
    private void refreshPlaylistView() {
    	// The adapter is created once, with this activity as its three listeners, and later calls
    	// only swap its playlist. The saved scroll position is restored on every call. The
    	// auto-play rules then match onServiceConnected: the one-shot index wins over auto-play of
    	// track 0, and both are cleared once checked.
    	if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio134905));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingCurrentlyList = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so a track already playing is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentlyList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean playingCurrentlyList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentlyList)) {                 
	                playTrack(0);
	            }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this screen's list, so another screen's
        // playback still shows the play button here. Exactly one of the play and pause buttons is
        // visible.
        boolean isPlaying = false;
        if (playing && isPlayingCurrentPlaylist()) { isPlaying = true; }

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
     * Shows the user a dialog explaining why a permission is needed.
     *
     * @param message the explanatory message to show
     * @param listener called for both dialog buttons
     * @param cancelListener called when the user cancels the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Show message explaining why app needs permission
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio134905.this);
        // The same listener serves both buttons, and callers switch on the button constant to tell
        // OK from Cancel.
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Explains the need for the write-settings permission and opens the system screen to grant it.
     *
     * @param requestCode REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM
     * @param index the item to modify
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Remembered here because the system settings screen returns through onActivityResult,
        // which replays the request if the grant succeeded.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings screen for this app.
                                // Request code 50 is the one onActivityResult checks.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(permissionIntent, 50); // see onActivityResult()
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks SetRingtoneService to use the item as ringtone, notification or alarm sound.
     *
     * @param index the item to use
     * @param ringtoneType `RingtoneManager.TYPE_RINGTONE`, `TYPE_NOTIFICATION` or `TYPE_ALARM`
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and not a ringtone on a device without telephony. Each failure shows
        // its own long toast. On success, SetRingtoneService receives the item, its folder and the
        // sound type, and any reply arrives through SetRingtoneReceiver.
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(Radio134905.this, message, Toast.LENGTH_LONG).show();

                    } else {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone is refused without telephony.
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Warns users that ringtones can't be set on non-phone devices
                            Toast.makeText(Radio134905.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Radio134905.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio134905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String type = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(Radio134905.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The label is looked up lazily, so this works before and after the controls are inflated,
        // and does nothing if they are absent.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Starts playback on the tracked item, if possible.
     *
     * @param index the item to load
     */
    private void playTrack(int index) {
        // Selects the index on this list, hands the list to the service without auto-start, and
        // sends a play intent carrying the index. It binds if not already bound, so the connection
        // callback refreshes the screen; otherwise the labels are refreshed directly. The list
        // view must already exist because its adapter supplies the item check.
        PlaylistAdapter adapter = null;
        AudioItem selection = null;

        if (playlist != null) {
            // The index is set on the local list before the hand-off, so the service receives a
            // list already pointing at the chosen track.
            playlist.setCurrentIndex(index);            
        }
        
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        selection = adapter != null ? adapter.getItem(index) : null;

        if (selection != null && audioService != null) {
            // Start playback for the item
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            // The play intent targets the service's own class, with the action the service
            // supplies for playing.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // updateNowPlaying writes the title only while this field is null, so clearing it
            // makes the next refresh rewrite the title, and setTrackTitle then finds the view
            // again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Sets a title label for the now playing track.
     */
    private void setTrackTitle(String text) {
        // statusText is kept even when the label is missing. It is saved in the bundle and
        // compared with the no-track text by the broadcast handlers.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Localized sound type description
     *
     * @param ringtoneType `RingtoneManager.TYPE_RINGTONE`, `TYPE_NOTIFICATION` or `TYPE_ALARM`
     * @return localized name for type
     */
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names and throws
        // IllegalArgumentException for any other value.
        int typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default: // should never happen
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeName);
    }

    /**
     * @return the event name used for analytics
     */
    private static String getAnalyticsEventName() {
        // "Radio" lower-cased with the suffix gives "radio_event".
        String str = "Radio";
        return str.toLowerCase() + "_event";
    }

    /**
     * Creates a playlist from the track resources.
     */
    private void expandPlaylist() {
        // Sends the manager an EXPAND request whose resource arrays describe the tracks, and asks
        // it to save the result to the playlist file. The list published beforehand carries only
        // the folder, source, modes and id. PLAYLIST_EXPANDED or ERROR later arrives at
        // PlaylistManagerReceiver, and the refresh spinner runs until then.
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134905_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = STORAGE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio134905_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134905_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134905_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134905_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134905_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Restores the previous scroll position of the list view
     */
    private void restoreListScroll() {
        // Defaults to the first row when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }
    }

    private SharedPreferences getPrefs() {
        // A separate store from getPreferences: it holds the REPEAT_MODE and PLAYLIST_MODE choices
        // under a fixed name rather than one per activity.
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the current scroll position and playback state in SharedPreferences
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The position is -1 when no row is fully visible, and is stored as 0 in that case.
            // Playback state and current index are saved alongside it, and commit writes
            // synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service holds this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing, so callers can use it as a null guard for
        // audioService.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns a reasonable value for shuffle mode, depending on what data is available
     *
     * @return whether or not the playlist is shuffled
     */
	private Playlist.ShuffleMode getShuffleMode() {
        // Used as the shuffle mode for every list this screen builds or loads, replacing whatever
        // mode a loaded list carried.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // saved playlist?
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                // from playing playlist?
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Checks if WRITE_SETTINGS permission is needed and known to be granted.
     *
     * @return true if permission not required or it's known to be granted
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M no runtime grant exists, so the answer is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(Radio134905.this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Checks if current device is a phone by checking phone type.
     *
     * @return true if phone or unknown type
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as non-phone; a missing telephony manager is
        // treated as a phone.
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * @return true if external storage is mounted and we can access it.
     */
    private static boolean isExternalStorageMounted() {
        // Compares the storage state string with MEDIA_MOUNTED, which excludes read-only mounts.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh item progress, or remembers to start it once the item exists.
     */
    private void showRefreshButton() {
        // Example: onCreate calls this before the menu exists, so only progressRunning is set.
        // onCreateOptionsMenu then finds the refresh item and calls again, which expands it and
        // clears the flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Stops the refresh item progress.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            // The flag is cleared even without an item, so a later menu creation will not restart
            // the spinner.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Updates the title, time and buttons from the service when it holds this activity's playlist.
     */
    private void updateNowPlaying() {
        // Acts only when the service holds this screen's list. It sets the title if the label was
        // dropped, shows the position (or "0:00" without one), restarts the one-second progress
        // loop while playing, and syncs the play and pause buttons.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
            	if (trackTitleView == null) {
                	setTrackTitle(audioService.getNowPlayingText());
            	}

                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending callbacks are removed before posting, so repeated refreshes leave
                    // only one progress loop running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    // call again in a second
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     *
     * @param newPlaylist the playlist to give the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps playback where it is when a matching list replaces this one. If the service list's
        // index still names its current item, that index is applied to the new list; otherwise the
        // item is searched for by indexOf, then by uri. Example: current item uri at position 6
        // with a stale index gives 6. A service list that does not match the new list ends the
        // method without any hand-off.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's playlist object, the index work is
                // skipped and only the playback state is copied across.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(newPlaylist)) { return; }

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
                        } else { index = -1; }
                    }

                    // An item that is not found gives -1, which fails isValidIndex, so the new
                    // list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Starts the service to write the current playlist to storage.
     */
    private void savePlaylist() {
        // The manager saves whatever sits in its static slot, so this list is placed there before
        // the SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.SAVE", null, this, Radio134905_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio134905_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) { return; }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Only the track info, ringtone, notification, alarm and share entries are added here,
        // each carrying the row index as its item id. The ringtone entry additionally needs a
        // telephony device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selection = playlist.getItem(index);
            if (selection != null) {
                menu.setHeaderTitle(selection.title);
                menu.add(CM_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CM_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134905_activity_title);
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
    	// Answers through the shared static helper with the "material" tag.
    	return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If writing is now allowed and a
        // request is pending, the request is replayed, which may go on to ask for storage access.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override public void onClick(View view) {
        // Transport buttons send service intents, and previous or next only move the local
        // selection when the service is busy with another list. Shuffle toggles between two modes,
        // and repeat cycles through three.
        if (view == null) { return; }

        switch (view.getId()) {
        	case R.id.play:
                // Play hands this list to the service and plays its current index, or 0 without a
                // list. This takes over the service even if it was playing another screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", PLAYER_TYPE);

                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop do nothing until the service is bound.
            case R.id.pause: // just send the pause intent
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop: // just send the stop intent
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev: // go to prev track
                // When the service holds this list, it moves the track itself. Otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // skip to prev item in list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio134905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next: // go to next track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // skip to next item in list
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio134905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // With no list, the shuffle mode from getShuffleMode decides which way the toggle
                // goes.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing list or repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
        }
    }

    // handles the track context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set when the menu was built. Items with no index,
        // and groups not handled here, go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch(item.getGroupId()) {
            // Opening dialog 3 makes onPrepareDialog start the info fetch for the pending item.
            case CM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        pendingItem = selection;
                        showDialog(3);
                    }
                }
                break;
            case CM_GROUP_RINGTONE: {
                if (!ringtoneEnabled) { break; }
                // Sound actions first need write-settings access on Android M and later, then
                // storage access, which setSoundWithPermission requests. Denial at either step
                // ends the request.
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;
            }
            case CM_GROUP_NOTIFICATION:
                if (!notificationEnabled) { break; }
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case CM_GROUP_ALARM:
                if (!alarmEnabled) { break; }
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;
            case CM_GROUP_SHARE: {
                if (!shareEnabled) { break; }
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // The track's share text goes out through a plain-text ACTION_SEND
                        // chooser. The intent stays null only when an error toast was shown
                        // instead.
                        String message = formatNowPlaying(track);
                        if (message.length() == 0) {
                            String appName = AppInfo.getAppName(Radio134905.this, defaultThemeColor);
                            message = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(Radio134905.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio134905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Only downloadable, non-live items proceed. A play intent carrying the index, player
            // type, playlist id, manager prefix, title and a pending reload of the saved list is
            // wrapped in a PendingIntent that the download can fire when it finishes.
            case CM_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null) { break; }

                AudioItem selection = playlist.getItem(index);
                if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from RequestCodes, because
                    // PendingIntent matching ignores extras, so equal intents with the same code
                    // would collapse into one token.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selection.title;

                    Intent autoStartIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                    autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                    autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", PLAYER_TYPE);
                    if (currentPlaylist != null) {
                        autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134905_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio134905_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    autoStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                            this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent notification = PendingIntent.getService(this, requestCode, autoStartIntent, 0);

                    if (notification != null) {
                        // A bound cache service takes the download call directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY set carries the same pending play intent.
                        if (cacheService != null) {
                            cacheService.download(selection.uri, false, true, notification);
                        } else {
                            Intent startDownloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startDownloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selection.uri);
                            startDownloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                            startDownloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", notification);
                            startService(startDownloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                    } else {
                        Toast.makeText(Radio134905.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case CM_GROUP_DOWNLOAD: {
                if (playlist == null) { break; }

                AudioItem selection = playlist.getItem(index);
                if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                    // Plain download without auto-play: either a start intent when the cache
                    // service is not bound, or a queue entry when it is.
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selection.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.queueDownload(selection.uri);
                    }
                }
                break;
            }
            case CM_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist == null || cacheService == null) { break; }

                AudioItem selection = playlist.getItem(index);
                if (selection != null) { cacheService.cancelDownload(selection.uri); }
                break;
            }
            case CM_GROUP_PLAY:
            // Play and stream share the same path; the service decides how to play the item.
            case CM_GROUP_STREAM: {
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CM_GROUP_PAUSE_PLAYING: {
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is holding.
                if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) { break; }

                if (playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CM_GROUP_STOP_PLAYING: {
                if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) { break; }

                if (playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CM_GROUP_START_OVER: {
                if (audioService == null || playlist == null) { break; }

                // For the current track, the service rewinds and the cached progress resets to 0.
                // For any other row only the cached progress resets. With neither available, the
                // method returns without redrawing.
                boolean currentlyPlaying = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (currentlyPlaying) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (cacheService != null) { cacheService.setItemProgress(playlist.getUri(index), 0); }
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                } else {
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                break;
            }
            case CM_GROUP_DELETE_DOWNLOAD: {
                if (playlist == null) { break; }

                AudioItem track = playlist.getItem(index);
                if (track == null) { break; }

                // Deletion goes through a DELETE start intent when the cache service is not bound.
                if (cacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                } else {
                    cacheService.deleteCachedFile(track.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, including ones whose guards did
        // nothing.
        return true;
    }

    /** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved dialog and refresh state, and works
        // out auto-play from the intent. It then either requests a load from the playlist manager
        // or builds the list from resources at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134905_activity_title);

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            // Inflates the radio controls into the stub; NO_ID leaves the inflated root with the
            // id from its own layout.
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControlsView = playerControlsStub.inflate();
            if (playerControlsView == null) { playerControlsStub.setVisibility(View.GONE); }
        }

        // Only play, pause and stop are wired here, and each is found by id.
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

        // The list view must exist, because playTrack and the receivers use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
               
        // Resolved once and reused as the colour argument when building fallback share text.
        if (defaultThemeColor == -1) { defaultThemeColor = AppInfo.getAccentColor(this); }

        boolean hasTrackInfo = false;
        
        // A saved bundle means recreation: dialog contents, the title label and the refresh flags
        // are restored.
        if (savedInstanceState != null) { // rotation
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_PENDING_ITEM);
            // A pending item at rotation means an info fetch was in progress. It forces a fresh
            // load with a zero maximum age.
            hasTrackInfo = pendingItem != null;
            
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);            

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) { setTrackTitle(statusText); }

            progressRunning = savedInstanceState.getBoolean(BUNDLE_PROGRESS_RUNNING);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        boolean startedFromNotification = false;
        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation, or a launch with fromNotification true, gives false, so nothing
        // plays automatically.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the manager is not already busy, an expandable list is loaded from the saved file
        // in the background and arrives through PLAYLIST_LOADED. A non-expandable list is built
        // here and shown at once.
        if (!Radio134905_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134905_track_types, R.array.Radio134905_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero when track info was showing or pending; otherwise a saved list up to one
                // day old is accepted.
                long maxAgeMilliSecs = showingTrackInfo || hasTrackInfo ? 0 : CACHE_MILLISECS;
                // Ask the playlist manager to load the saved list
                Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.LOAD", null, this, Radio134905_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                startService(intent);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = STORAGE_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio134905_track_files, R.array.Radio134905_track_titles,
                        R.array.Radio134905_track_descriptions, R.array.Radio134905_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
	            
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start, since a rotation already restored them from the bundle.
            if (savedInstanceState == null) { // fresh start, not a rotation
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134905_track_types, R.array.Radio134905_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner going through a rotation that happens during an expansion.
            if (Radio134905_PlaylistManager.isExpanding(this)) { // an update happening
                // continue animation
                showRefreshButton();
            }
        }
        
        // Volume buttons alter streaming volume instead of ring
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout; onDelayedAdLoad repeats this call.
        AdManager.loadAd(Radio134905.this, bannerLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read once at creation.
            displayRotation = display.getRotation();
        }

        // -1 makes the control colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);               
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while loading track info (3).
     *
     * @param id the dialog id
     * @return the created dialog
     */
    @Override protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info and dialog 3 is the spinner shown during the
        // fetch. Both are managed dialogs, so onPrepareDialog runs every time either is shown.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Radio134905.this);
                // Re-inflated whenever dialog 2 is created, so trackInfoView always refers to the
                // live dialog's view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(Radio134905.this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and drops the pending item.
                        // Removing dialog 3 discards it, so the next request creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The share item either always shows as an icon or is removed. The refresh item is kept
    	// only when a refresh is possible, and a spinner requested before the menu existed starts
    	// here.
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareShowAsAction = menu.findItem(R.id.share);
            if (shareShowAsAction != null) {
                shareShowAsAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareShowAsAction.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning) { showRefreshButton(); }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
	    
	    return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout as onCreate.
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Radio134905.this, bannerLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so it cannot post a dialog after destruction; the service
        // reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	// Doubles as the handled flag: when it is false, for example for the shuffle items or a
    	// repeat item without a list, the base class also gets the item.
    	boolean foundTrack = true;
    	switch (itemId) {
    		case R.id.goto_current_track:
    			Toast.makeText(Radio134905.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			break;
    		case R.id.share:
                String message = "";
                // The service's now-playing text wins whenever the service has a track, even one
                // from another screen's list. The no-track text is not shared, and a remote
                // current item appends its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) { message += " "; }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());                    
                }                    

                // An empty message falls back to "listening to" followed by the app name.
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(Radio134905.this, defaultThemeColor);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);    			
    			break;
    	    case R.id.refresh:
    	        // The scroll position is saved first, so the list returns to the same row once the
    	        // expanded list arrives.
    	        saveListState();
    	        expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
    	    	break;    		    			
    	    case R.id.repeat_mode_off:
                // Repeat choices need a list; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                	foundTrack = false;
                }
    	    	break;
    	    case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                	foundTrack = false;
                }
    	    	break;
    	    case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                	foundTrack = false;
                }
    	    	break;
    	    case R.id.shuffle_mode_off:
                // Shuffle changes work without a list, because the service's list and the
                // preferences are also updated.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                foundTrack = false;
    	    	break;
    	    case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                foundTrack = false;
    	    	break;
    	    // Stop sends the service's stop action, whatever list the service is playing.
    	    case R.id.stop:
    	        if (audioService != null) {
    	            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(intent);
    	        }
    	        break;
    	    default:
    	    	foundTrack = false;
    	    	break;
    	}
    	return foundTrack || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the playback position whenever the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored fields, and each section's heading, divider and text
        // appear only when its value is non-empty. Dialog 3 starts the fetch that fits the pending
        // item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Skipped while the dialog is not meant to be showing, or before its view exists.
                if (!showingTrackInfo || trackInfoView == null) { return; }

                TextView struct = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (struct != null) {
                    // An empty title shows the localized no-title text.
                    struct.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist
                View titleSeparator = trackInfoView.findViewById(R.id.artist_heading);
                View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.VISIBLE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.VISIBLE); }
                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.GONE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.GONE); }
                    if (titleText != null) { titleText.setVisibility(View.GONE); }
                }

                // album
                titleSeparator = trackInfoView.findViewById(R.id.album_heading);
                lineSeparator = trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.VISIBLE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.VISIBLE); }
                    if (titleText != null)  {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.GONE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.GONE); }
                    if (titleText != null) { titleText.setVisibility(View.GONE); }
                }

                // year
                titleSeparator = trackInfoView.findViewById(R.id.year_heading);
                lineSeparator = trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.VISIBLE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.VISIBLE); }
                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.GONE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.GONE); }
                    if (titleText != null)  { titleText.setVisibility(View.GONE); }
                }

                // Shoutcast metadata
                titleSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.VISIBLE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.VISIBLE); }
                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.GONE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.GONE); }
                    if (titleText != null)  { titleText.setVisibility(View.GONE); }
                }

                // description
                titleSeparator = trackInfoView.findViewById(R.id.description_heading);
                lineSeparator = trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.VISIBLE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.VISIBLE); }
                    if (titleText != null) {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scrollTo could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleSeparator != null) { titleSeparator.setVisibility(View.GONE); }
                    if (lineSeparator != null) { lineSeparator.setVisibility(View.GONE); }
                    if (titleText != null) { titleText.setVisibility(View.GONE); }
                }
                break;
            }
            case 3: {
                // Live streams fetch station metadata only when their uri differs from lastHtml;
                // otherwise empty metadata is shown right away. Assets are read from the
                // folder-prefixed asset path, and every other item goes to a stream info task. All
                // of these report back through showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio134905MetadataListener listener = new Radio134905MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    Radio134905TrackInfoListener listener = new Radio134905TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String track = item.uri;
                            // Example: with no playlist, uri "a.mp3" opens
                            // "Radio134905/radio_playlist_25/a.mp3" from the assets. An empty
                            // folder leaves the bare uri.
                            String folder = playlist != null ? playlist.folder : STORAGE_KEY;
                            if (folder != null && !"".equals(folder)) {
                                track = folder + "/" + item.uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(track)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio134905TrackInfoWithoutTags(this, item));
                            }
                            return;
                        }
                    }

                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, for example after a cancel, the failure runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Radio134905TrackInfoFailure(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // A cancelled prompt gives empty results and does nothing. A grant carries out the
                // stored request for the remembered row.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, granted or not, so a later result cannot replay a stale
        // row.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable screens refresh the ad on return.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    
    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_PENDING_ITEM, pendingItem);
        }
        outState.putString(BUNDLE_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(BUNDLE_PROGRESS_RUNNING, progressRunning);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the playback service with a START intent unless a bind is active or pending,
     * registers the three receivers when they are absent, and refreshes the labels from any
     * service reference still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", PLAYER_TYPE);
            // BIND_AUTO_CREATE starts the service if needed; the connection callback then hands
            // over the list and any auto-play.
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { localBroadcastManager.registerReceiver(audioReceiver, intentFilter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter); }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) { localBroadcastManager.registerReceiver(playlistReceiver, intentFilter); }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds, unregisters the receivers, stops the progress loop on both views
     * and drops the cached views, since onStart rebuilds all of these.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio134905_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            bindRequested = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // These views are found again lazily, so no stale view is used after the screen returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override protected void onToolbarSwatchReady(int color, int highlightColor) {
        // -1 means no swatch colour, so the control background keeps its colour while the text
        // colours still update.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) { controlLayout.setBackgroundColor(toolbarColor); }
        }

        applyThemeColors(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    protected void setContentView() {
        // Both this screen's lists and its control stub come from the shared audio layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a new color to the transport controls and their text.
     *
     * @param titleColor used for the transport controls, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int titleColor) {
    	// With -1, the colour comes from the toolbar theme's text colour. If no theme resolves,
    	// the previous titleColor stays. The accent defaults to the title colour and is replaced
    	// by the theme's secondary colour when a theme resolves. Play, pause and stop are tinted,
    	// and both labels are recoloured.
    	if (titleColor == -1) {
    		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
    			titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    			this.titleColor = titleColor;
    		}
    	}
    	else { this.titleColor = titleColor; }

    	this.accentColor = this.titleColor; // same as title color, unless the theme gives one below
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    	if (themeId != 0) {
    		accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.titleColor);
    	}
    
        // play/pause buttons
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) { button.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN); }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) { button.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN); }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) { label.setTextColor(this.titleColor); }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) { label.setTextColor(this.titleColor); }

        // stop
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) { button.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores it in the preferences.
     * If a status message is also provided, it's shown in a Toast.
     *
     * @param newMode the new repeat mode
     * @param status optional message to show
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String status) {
        // Applied to the service, the list and the preferences alike. Menu callers pass a null
        // status, so the change is silent; button taps pass a message, which is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) { showToast(status); }
    }

    /**
     * Sets the shuffle mode on the playlist and the service's playlist and stores it in the preferences.
     * If a status message is also provided, it's shown in a Toast.
     *
     * @param newMode the new shuffle mode
     * @param status optional message to show
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String status) {
        // Unlike repeat, shuffle is set directly on the list objects: this screen's list and the
        // one held by the service, which after the hand-off can be the same object. The
        // preferences record it too.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) { showToast(status); }
    }
}
