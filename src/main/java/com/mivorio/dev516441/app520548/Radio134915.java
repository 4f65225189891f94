/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * keeping the list, play/pause buttons, track title and elapsed-time text in step with that
 * service. The playlist is either built directly from resource arrays or, when expandable, loaded
 * or expanded by Radio134915_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. Playlist arrival and service connection can
 * finish in either order, so both refreshPlaylistAdapter and onServiceConnected check the pending
 * auto-play flags and clear them once handled. AudioServiceReceiver and the progressUpdater
 * runnable refresh the controls from service state, and a per-track context menu leads to ringtone
 * setting behind storage and write-settings permission, sharing, a track-info dialog filled by
 * background tasks, and cache download actions. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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
 * Activity that is also the click, track-click and context-menu listener for its own controls and
 * playlist rows. Most state is plain fields touched on the main thread; services, receivers and
 * tasks call back into these fields through the inner classes.
 */
public class Radio134915 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 so onCreate fills it from AppInfo.getAccentColor only once; later it is passed
     * to AppInfo.getAppName when building fallback share text.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    volatile String lastBadHtml;
    /**
     * The showingTrackInfo flag and the trackInfo* fields below hold what dialog 2 displays;
     * onSaveInstanceState stores them and onCreate reads them back, so an open track-info dialog
     * keeps its text and scroll position across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; set when dialog 3 is requested, cleared when
     * showTrackInfo runs, the fetch fails or the progress dialog is cancelled, and saved as
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Background task currently fetching track info, kept so cancelling dialog 3 or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text written through setTrackTitleText; the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it to the no_track string, and it is saved as "StatusText".
     */
    private String statusText;
    private View trackInfoView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean cacheBound;
    private boolean configChanging;
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification; asks whichever of service
     * connection or playlist refresh happens last to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent; takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Ticks once a second while the service reports isPlaying, redrawing elapsed time (and seek
     * bar when one was found). It stops reposting as soon as playback is not running, so
     * syncPlaybackControls must post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio134915.this.audioService != null) {
                if (Radio134915.this.seekBar != null) {
                    int pos = Radio134915.this.audioService.getPosition();
                    // getPosition returning -1 means no position is known, which is shown as 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        Radio134915.this.seekBar.setProgress(pos);
                        Radio134915.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio134915.this.seekBar.setProgress(pos);
                        Radio134915.this.setCurrentTimeText("0:00");
                    }
                    // Reposting on the seek bar ties the callback to that view, which is why
                    // onStop removes it from both the seek bar and the time view.
                    if (Radio134915.this.audioService.isPlaying()) {
                        Radio134915.this.seekBar.postDelayed(this, 1000L);
                        return;
                    }
                    return;
                }
                // Same update without a seek bar; the next tick is posted on currentTimeView
                // instead.
                int pos = Radio134915.this.audioService.getPosition();
                if (pos != -1) {
                    Radio134915.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Radio134915.this.setCurrentTimeText("0:00");
                }
                if (Radio134915.this.audioService.isPlaying()) {
                    Radio134915.this.currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once the menu item is available. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    private int toolbarColor;
    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;
    private boolean shareAllowed = true;
    /**
     * pendingType (menu group 1, 2 or 3) and pendingIndex (track index) remember a ringtone
     * request while permission dialogs or the settings screen are open; -1 in both means nothing
     * is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private int lastRotation = -1;
    /**
     * serviceBound is set by the connection callback; serviceBindPending is set when bindService
     * is called, so onStart and playTrackAt do not bind twice while a connection is still on its
     * way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioReceiver;
    private TextView trackTitleView;
    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * activity's and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result is checked for null in
            // the steps below before it is used.
            Radio134915.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio134915.this.serviceBound = true;
            Radio134915.this.syncPlaybackControls();
            // If the service is already paused on this list, the elapsed time starts blinking
            // right away instead of waiting for a Paused broadcast.
            if (Radio134915.this.audioService != null && Radio134915.this.isPlayingCurrentPlaylist() && Radio134915.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio134915.this.progressBlinker != null) {
                Radio134915.this.progressBlinker.start();
            }
            if (Radio134915.this.playlist != null && Radio134915.this.audioService != null) {
                Playlist p = Radio134915.this.audioService.getPlaylist();
                // A service with no list or an empty one receives this activity's playlist, with
                // playerType 3 and auto start off, the same settings used everywhere this activity
                // hands over a list.
                if (p == null || p.size() == 0) {
                    Radio134915.this.audioService.setPlaylist(Radio134915.this.playlist);
                    Radio134915.this.audioService.playerType = 3;
                    Radio134915.this.audioService.setAutoStart(false);
                } else if (Radio134915.this.playlist.matches(p)) {
                    Radio134915.this.playlist = p;
                    Radio134915.this.audioService.playerType = 3;
                    Radio134915.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio134915.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Computed after the possible swap above, so it compares against whatever list the
                // service holds now.
                boolean sameList = Radio134915.this.playlist.matches(Radio134915.this.audioService.getPlaylist());
                if (Radio134915.this.autoPlayTrack >= 0) {
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different list; a service paused on this list keeps
                    // its track. Example: autoPlayTrack 4, service paused on another list, plays
                    // track 4.
                    if (Radio134915.this.audioService.isStopped() || Radio134915.this.audioService.isPaused() && !sameList) {
                        Radio134915.this.playTrackAt(Radio134915.this.autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so
                    // refreshPlaylistAdapter cannot start a second auto-play later.
                    Radio134915.this.autoPlayTrack = -1;
                    Radio134915.this.autoPlayPending = false;
                } else if (Radio134915.this.autoPlayPending) {
                    if (Radio134915.this.audioService.isStopped() || Radio134915.this.audioService.isPaused() && !sameList) {
                        Radio134915.this.playTrackAt(0);
                    }
                    Radio134915.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            Radio134915.this.serviceBound = false;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAvailable = true;
    private AudioCacheService cacheService;
    /**
     * Blinks the elapsed-time text while playback is paused; started on Paused and stopped, with
     * the view forced visible, on Preparing, Stopped and Playing.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick makes the time view VISIBLE when blinkVisible is true and INVISIBLE
            // otherwise, then flips the flag so successive ticks alternate.
            if (Radio134915.this.currentTimeView != null) {
                (Radio134915.this.blinkVisible ? Radio134915.this.currentTimeView : Radio134915.this.currentTimeView).setVisibility(Radio134915.this.blinkVisible ? 0 : 4);
                Radio134915.this.blinkVisible = !Radio134915.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and track-info failure handling post through it so they can be called from background task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    private CacheConnectionTask pendingCacheRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connection to the cache service; once connected the context menu calls cacheService
            // directly instead of sending DOWNLOAD or DELETE intents.
            Radio134915.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio134915.this.cacheBound = true;
            Radio134915.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio134915.this.cacheService.mergeAndDelete("Radio134915_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the pending cache request on disconnect keeps it from being used against a
            // service that is gone.
            Radio134915.this.cacheBound = false;
            Radio134915.this.pendingCacheRequest = null;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private Toast toast;

    /**
     * Builds the share text for an item: title followed by any non-empty artist, album and year in
     * parentheses, plus the URI for remote items, all wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album empty, year "1999" gives "Song (A,
                // 1999)"; with none of the three the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder infoBuilder = new StringBuilder();
                    infoBuilder.append(title).append(" (");
                    if (hasArtist) {
                        infoBuilder.append(artist);
                        if (hasAlbum) {
                            infoBuilder.append(", ").append(album);
                            if (hasYear) {
                                infoBuilder.append(", ").append(year);
                            }
                        } else if (hasYear) {
                            infoBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        infoBuilder.append(album);
                        if (hasYear) {
                            infoBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        infoBuilder.append(year);
                    }
                    infoBuilder.append(")");
                    info = infoBuilder.toString();
                } else {
                    info = title;
                }
                // Remote items append their URI after a space, e.g. "Song (A) " followed by the
                // stream URI.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            } else {
                // With no title the URI alone is used; with neither, info stays empty and only the
                // listening_to template is formatted.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // The returned string is never empty because it is always the formatted listening_to
        // resource.
        return getString(R.string.listening_to, info);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays and save
     * it to Radio134915_playlist.json; the result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio134915_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134915/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The skeleton playlist is passed through a static setter on the manager before the
        // service starts, so it must be set before startService below.
        Radio134915_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134915_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134915_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134915_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134915_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134915_playlist.json");
        // Saving after expansion lets the next onCreate load the expanded list from the file
        // instead of expanding again.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        this.showRefreshMenuItem();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and, when the
     * service is already connected, performs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the row layout; later calls only swap its
        // playlist so scroll and view recycling are kept.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio134915));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Reapplies the "listIndex" saved by savePlaybackState each time the list is refreshed.
        this.restoreListScroll();
        // Mirror of the auto-play logic in onServiceConnected; whichever runs when both playlist
        // and service exist performs it, then clears the flags.
        if (this.playlist != null && this.audioService != null) {
            boolean sameList;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, since they can be
     * different objects, then stores it as PLAYLIST_MODE in the shared audio preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist p1 = this.playlist;
        if (p1 != null) {
            p1.shuffleMode = mode;
        }
        // A null service or a service without a list simply skips this step.
        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the activity's list directly,
     * then is stored as REPEAT_MODE; a null or empty toastText changes the mode silently, as the
     * options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            // A null service skips this; the list and preferences are still updated.
            this.audioService.setRepeatMode(mode);
        }
        Playlist p = this.playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this activity's list; in every
     * other case play is shown and pause is hidden.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Example: isPlaying true but the service playing another list gives playingCurrent false,
        // so play stays visible.
        boolean playingCurrent = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Visibility 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two buttons
            // takes space in the layout.
            this.playButton.setVisibility(playingCurrent ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playingCurrent ? 0 : 8);
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched or an empty result is shown at once.
     */
    private boolean isDifferentBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Looks the time view up lazily so this works after onStop has cleared view references or
     * before the controls exist; a missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the shown text instead of queueing
     * several toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text on first use; setText below supplies the message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept even when the
     * title view is not found.
     */
    private void setTrackTitleText(String text) {
        // Stored first so onSaveInstanceState and the Stopped broadcast handling see the latest
        // text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it, handing over this activity's
     * playlist first; binds to the service if it is not bound yet.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and not null-checked here; the item comes from the
        // adapter, so an index the adapter cannot resolve sends nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent while the service is not connected; the current index set above is still
        // kept on the playlist.
        if (item != null && this.audioService != null) {
            // Giving the service the list before the play intent makes TRACK_INDEX refer to this
            // list's positions.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            // The play action is taken from the service itself and the intent targets its class,
            // so startService reaches the running instance.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes syncPlaybackControls write the service's
            // now-playing text again.
            this.trackTitleView = null;
            // If not yet bound, bindService with the play intent connects and onServiceConnected
            // then syncs the controls; otherwise they are synced now.
            if (!Radio134915.this.serviceBound) {
                Radio134915.this.serviceBindPending = true;
                this.bindService(playIntent, Radio134915.this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackControls();
            }
        }
    }

    /**
     * Scrolls to the position saved under "listIndex" in this activity's private preferences, 0
     * when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex" plus, when a playlist exists, its playback
     * state name and current index; does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0 so restoreListScroll goes to the top.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // playerState and currentTrack are written only with a playlist, so an
                        // earlier value stays in place otherwise.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Second permission step for a ringtone, notification or alarm sound: needs
     * WRITE_EXTERNAL_STORAGE, then calls setRingtoneFromItem with the matching RingtoneManager
     * type. type is the context-menu group 1, 2 or 3.
     */
    private void setRingtoneAfterPermission(int type, int index) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can finish the
        // request later.
        this.pendingType = type;
        this.pendingIndex = index;
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means storage
        // access must still be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request is made only after the user confirms the
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 is DialogInterface.BUTTON_NEGATIVE: the request is
                                    // dropped.
                                    case -2:
                                        Radio134915.this.pendingType = -1;
                                        Radio134915.this.pendingIndex = -1;
                                        break;
                                    // -1 is DialogInterface.BUTTON_POSITIVE: pendingType doubles
                                    // as request code, so the result comes back to
                                    // onRequestPermissionsResult under 1, 2 or 3.
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio134915.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio134915.this.pendingType);
                                        break;
                                    default:
                                        Radio134915.this.pendingType = -1;
                                        Radio134915.this.pendingIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio134915.this.pendingType = -1;
                                Radio134915.this.pendingIndex = -1;
                            }
                        });
            } else {
                // The request code is the menu group, e.g. 2 for a notification sound, which
                // onRequestPermissionsResult maps to TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Group numbers map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM (whose value is 4); other values do nothing.
            switch (type) {
                case 1:
                    this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission was already granted, so the request is finished here and nothing stays
            // pending.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio134915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sends one playlist item to SetRingtoneService as a RingtoneManager type; each failed
     * precondition shows a long toast instead. Checks run in order: storage mounted, playlist
     * present, valid index and item, not a live stream, and telephony for TYPE_RINGTONE.
     */
    private void setRingtoneFromItem(int index, int type) {
        // Storage is checked first, so with no mounted storage the toast names the sound type even
        // when no playlist exists.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams have no file to hand over, so they are refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1) {
                        // Reached when type is 1 (TYPE_RINGTONE) on a device without telephony;
                        // notification and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras; the result
                        // comes back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a RingtoneManager type, not a menu group: 4 (TYPE_ALARM) is handled before the switch,
     * 1 and 2 inside it, and any other value throws, e.g. 3 gives IllegalArgumentException
     * "Invalid type: 3".
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called with colors picked for the toolbar; -1 for either means none was found.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // With no background color the controls keep whatever background they had.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // A textColor of -1 makes applyToolbarColors fall back to the toolbar theme's text color.
        this.applyToolbarColors(textColor);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with controlColor,
     * taken from textColor or, for -1, from the theme referenced by toolbar_theme.
     */
    private void applyToolbarColors(int textColor) {
        // If the theme attribute does not resolve (id 0), controlColor keeps its earlier value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.controlColor = textColor;
        }

        // controlColorAlt starts equal to controlColor and is replaced by the theme's secondary
        // color when the theme resolves.
        this.controlColorAlt = this.controlColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }

        // Each view is looked up again and skipped when missing, so this works before or after the
        // controls stub is inflated.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.controlColor);
        }

        TextView progress = (TextView) this.findViewById(R.id.time_current);
        if (progress != null) {
            progress.setTextColor(this.controlColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shows a message dialog where both buttons share one click listener that tells them apart by
     * which; the cancel listener covers back presses and taps outside.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First permission step when the app cannot write system settings: explains why, then opens
     * the system write-settings screen for this package; the outcome arrives in onActivityResult
     * with request code 50.
     */
    private void requestSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio134915.this.pendingType = -1;
                                Radio134915.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // MANAGE_WRITE_SETTINGS with a package: URI opens the settings
                                // page for this app only.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                // Request code 50 is the value onActivityResult checks to resume
                                // the pending ringtone request.
                                Radio134915.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Radio134915.this.pendingType = -1;
                                Radio134915.this.pendingIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio134915.this.pendingType = -1;
                        Radio134915.this.pendingIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check
     * here, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity preferences used for scroll and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when external storage state is exactly "mounted"; read-only and other states count
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Decides whether the ringtone option is offered and allowed.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; phone type 0 is PHONE_TYPE_NONE, e.g. a
        // Wi-Fi-only tablet, which gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shuffle mode given to playlists built from resources, expanded, or loaded by the manager.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // order starts as SEQUENTIAL, so the value returned to callers is SEQUENTIAL.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Receives the result of a track-info fetch and shows it in dialog 2; an empty or null
     * metadata object yields just the item title and description.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // The fetch is finished, so the task and pending item are dropped; this stops
        // onSaveInstanceState from storing an item that would restart the fetch.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posted to the activity's handler so callers on other threads never touch dialogs
            // directly.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog 3 before showing dialog 2.
                    Radio134915.this.removeDialog(3);
                    String metadata = "";
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String director = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song, e.g. "Station", empty line, "Artist - Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Radio134915.this.trackInfoTitle = audioItem.title + director + director + trackMetadata.getSongTitle();
                        } else {
                            Radio134915.this.trackInfoTitle = audioItem.title;
                        }

                        StringBuilder md = new StringBuilder();
                        // Metadata lines in order: online or offline (status other than 0 counts
                        // as online), current and unique listeners, peak, maximum listeners,
                        // bitrate, each separated by the platform line separator.
                        md.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        md.append(director);
                        md.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
                        md.append(director);
                        md.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                        md.append(director);
                        md.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
                        md.append(director);
                        md.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                        metadata = md.toString();
                    } else {
                        Radio134915.this.trackInfoTitle = audioItem.title;
                    }

                    // Stream metadata takes the shoutcast section of the dialog.
                    Radio134915.this.trackInfoShoutcast = metadata;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    Radio134915.this.trackInfoArtist = "";
                    Radio134915.this.trackInfoAlbum = "";
                    Radio134915.this.trackInfoYear = "";
                    Radio134915.this.trackInfoDescription = audioItem.description;
                    Radio134915.this.trackInfoScrollY = 0;
                    Radio134915.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    Radio134915.this.showDialog(2);
                    Radio134915.this.isDifferentBadHtml(audioItem.uri);
                }
            });
        }

    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newList) {
        // The swap only happens when both the service and the new list exist; otherwise the
        // service keeps whatever list it had.
        if (this.audioService != null && newList != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's list differs from the activity's, the track index is carried
                // over only if the service's list matches the new one; otherwise the service keeps
                // its own list.
                if (!current.equals(this.playlist)) {
                    if (!current.matches(newList)) {
                        return;
                    }
                    // Prefer the service list's current index when it still points at the item the
                    // service is actually playing.
                    int currentIndex = current.getCurrentIndex();
                    // Otherwise the service's current item is searched in the new list, first by
                    // item and then by URI; -1 means it was not found.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: service playing a track that sits at 7 in the new list
                            // gives index 7; a URI-only match is used when the item itself
                            // differs.
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state so the UI shows playing or
                // paused correctly after the swap.
                newList.playbackState = this.audioService.getState();
            }

            // The service always ends up with the new list here, with playerType 3 as elsewhere.
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Handles the return from the write-settings screen opened by requestSettingsPermission; other
     * request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestSettingsPermission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With write access now granted and a request pending, the flow continues with the
                // storage permission step; without access the request is dropped.
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setRingtoneAfterPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators; transport actions go to
     * the service as intents built from its own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts the list's current index, or 0
            // without a playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Setting the list first makes the TRACK_INDEX extra refer to this activity's
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous goes through the service when it is playing this list; otherwise only
                // the local current index moves and the rows are redrawn.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    // With no playing list the step happens only on the playlist object, so
                    // nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, using a MANUAL advance reason locally.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The check falls back to getPlaybackOrder without a playlist; SEQUENTIAL switches
                // shuffle on, any other mode switches it off.
                if ((playlist != null ? playlist.shuffleMode : this.getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * as set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 means no track, which goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            // Handled groups return true even when their checks skip the action; unknown groups
            // fall through to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need the matching allow flag; write-settings access is checked
                    // first, then storage permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share sends plain text built from the chosen item, falling back to the app
                    // name when the text is empty.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                // Track info: the item is remembered and progress dialog 3 is shown;
                // onPrepareDialog starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: only for downloadable items that are not live streams.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes for the play and playlist-load PendingIntents
                            // keep them distinct.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            // The play intent targets AudioService with this track's index, player
                            // type 3, the playlist id and manager prefix, and the title when one
                            // exists.
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134915_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", trackTitle);
                            }

                            // The nested PendingIntent reloads Radio134915_playlist.json through
                            // the playlist manager.
                            Intent loadIntent = Radio134915_PlaylistManager.createLoadIntent(this, "Radio134915_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service fires this PendingIntent when the download
                            // completes, so playback starts from the downloaded file.
                            PendingIntent action = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (action != null) {
                                // A bound cache service gets the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, action);
                                } else {
                                    Intent downloadService = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                    downloadService.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", action);
                                    this.startService(downloadService);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queue a download without playback, with the same downloadable and not-live
                // checks.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Bound service queues directly; otherwise the DOWNLOAD intent has
                            // AUTOPLAY false.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadService = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                downloadService.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                this.startService(downloadService);
                            }
                        }
                    }
                    break;
                // Cancel download needs the bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause only applies when the service plays this list and index is its current
                // track.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                // Stop follows the same rule as pause.
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Resets playback progress: the service position when this is the current track,
                // plus the cache service's stored progress for the item's URI.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For any other track only the stored progress is reset, which needs a
                        // bound cache service.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the cached file for the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteService = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteService.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteService);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls and the list, restores saved dialog and menu state, reads launch extras,
     * then either builds the playlist from resources or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are used for all three receivers registered in onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio134915_activity_title);
        // The music_controls stub is inflated with the radio_controls layout; the buttons looked
        // up below only exist after this.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once and this activity becomes their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not resize it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAccentColor(this);
        }

        // True when dialog 2 was showing or a track-info fetch was under way at save time; the
        // load request below then uses a max age of 0.
        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, which also counts as track info.
            if (this.pendingItem != null) {
                hadTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is written back to the title view immediately.
            if ((this.statusText = savedInstanceState.getString("StatusText")) != null) {
                this.setTrackTitleText(this.statusText);
            }

            // Menu and expansion flags come back so onCreateOptionsMenu rebuilds the refresh item
            // and spinner as they were.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean alreadySetup = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            alreadySetup = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only on first creation and not when launched from a
        // notification.
        this.autoPlayPending = savedInstanceState == null && !alreadySetup;
        // When the manager is already loading, this activity waits for its broadcast instead of
        // starting another load.
        if (!Radio134915_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager; the others are built synchronously from
            // the four resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134915_track_types, R.array.Radio134915_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours; after dialog state was restored the max age is 0.
                long maxAge = !this.showingTrackInfo && !hadTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.action.LOAD", null, this, Radio134915_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134915_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // The non-expandable list uses the same folder, modes and id as expandPlaylist, so
                // both paths yield comparable lists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134915/radio_playlist_30";
                builder = builder.fromResources(this, R.array.Radio134915_track_files, R.array.Radio134915_track_titles, R.array.Radio134915_track_descriptions, R.array.Radio134915_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Refreshing right away also runs any pending auto-play if the service is already
                // connected.
                this.refreshPlaylistAdapter();
            }
        } else {
            // On first creation the expandable flag is worked out here; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134915_track_types, R.array.Radio134915_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion already running shows the spinner, or marks it pending until the menu
            // exists.
            if (Radio134915_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tints the controls with the theme text color until onToolbarSwatchReady supplies a
        // real one.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (fetch progress); their contents are filled each
     * time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // trackInfoView is replaced each time dialog 2 is created, and onPrepareDialog and
            // onSaveInstanceState read it.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being restored
                        // after recreation.
                        Radio134915.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio134915.this.showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate progress shown while track info is fetched.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts a running fetch and drops its item so
                        // onSaveInstanceState does not restart it.
                        if (Radio134915.this.trackInfoTask != null) {
                            Radio134915.this.trackInfoTask.cancel(true);
                            Radio134915.this.trackInfoTask = null;
                            Radio134915.this.pendingItem = null;
                            Radio134915.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu, keeping the share and refresh items only when they apply.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar with the share icon.
        if (this.shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference lets
        // showRefreshMenuItem expand its action view.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (this.progressPending) {
                this.showRefreshMenuItem();
            }
        } else {
            // Without refresh the reference is cleared so show and hide calls do nothing.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running track-info task is cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for unmatched items, which then go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves scroll and playback state first, then starts a new expansion with its spinner.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat menu items set a mode silently and only when a playlist exists.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text unless it is empty or the no_track
            // string.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // Remote items add their URI after a space, as buildNowPlayingText does.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a playing service, the playlist's current item is used when one is
                    // selected.
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }

                // The text is sent with ACTION_SEND as text/plain so any app that accepts shared
                // text can receive it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Runs each time showDialog is called: for 2 it fills the track-info views, for 3 it starts
     * the fetch whose result later reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while the track-info flag is set and the view exists.
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or missing title shows the track_has_no_title string.
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each optional section (artist, album, year, shoutcast, description) has a heading, a
            // divider line and a value; all three are VISIBLE when the value is non-empty and GONE
            // otherwise.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            // Album section, same rule as artist.
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            // Shoutcast section holds the stream metadata lines built in showTrackInfo.
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            // Description section; only this one also restores the scroll position.
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so scrollTo runs after the dialog has laid out its content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio134915.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A null pending item posts the failure handler instead of fetching.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata, except that a URI equal to lastBadHtml goes
                // straight to an empty result without a network request.
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Radio134915MetadataListener listener = new Radio134915MetadataListener(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Shows the dialog with title and description only.
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    Radio134915TrackInfoListener listener2 = new Radio134915TrackInfoListener(this, audioItem);
                    // Asset tracks are read from the APK through an AssetFileDescriptor; other
                    // tracks are read from their URI by StreamInfoTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener2);
                        this.trackInfoTask = task;

                        try {
                            String path = audioItem.uri;
                            // Asset paths sit under the playlist folder, e.g. folder
                            // "Radio134915/radio_playlist_30" and uri "a.mp3" give
                            // "Radio134915/radio_playlist_30/a.mp3".
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                path = this.playlist.folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened the task is dropped and a runnable
                            // is posted to show the track without tags.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio134915TrackInfoWithoutTags(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener2);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio134915TrackInfoFailure(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made by setRingtoneAfterPermission, whose request code
     * is the menu group 1, 2 or 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED; an empty result array, which arrives when the request
                // is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including other request codes, so a later request starts
        // clean.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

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
        // Marks that a configuration change is under way.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; the keys must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a fetch is running, so recreation shows dialog 3
        // state again.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service once, registers the three local receivers once each, and syncs
     * the controls with whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is read each time the activity becomes visible.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stops a second bind while a previous bindService has not connected
        // yet.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            // The START action with player type 3 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent startIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for load, save, expand and error results from the playlist
        // manager.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Before the connection completes audioService may be null, in which case this does
        // nothing.
        this.syncPlaybackControls();
    }

    /**
     * Copies service state into the controls when the service plays this activity's list: title,
     * elapsed time, the per-second updater, and play/pause buttons.
     */
    private void syncPlaybackControls() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is written only after trackTitleView was cleared, as playTrackAt and
                // onStop do.
                if (this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                // -1 from getPosition is shown as 0:00.
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one updater chain running.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            // A service with no track still updates the buttons from isPlaying.
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }

    }

    /**
     * Needs a service, a playlist, and matches reporting the service's list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Persists the playlist, stops background work, unbinds, unregisters receivers and drops view
     * references so onStart can rebuild them.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved to their file unless the manager is already saving.
        if (this.playlistExpandable && !Radio134915_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Cleared views are looked up again on next use; a cleared title view also makes
        // syncPlaybackControls rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressPending, so a spinner requested but never shown is not shown later.
        this.hideRefreshMenuItem();
    }

    /**
     * Passes the current playlist to the manager through its static setter and asks it to write
     * Radio134915_playlist.json.
     */
    private void savePlaylistFile() {
        Intent saveFileIntent = new Intent("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.action.SAVE", null, this, Radio134915_PlaylistManager.class);
        saveFileIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134915_playlist.json");
        // Must be set before startService so the manager saves this list.
        Radio134915_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveFileIntent);
    }

    /**
     * Shows the refresh spinner by expanding the item's action view; without the item yet,
     * progressPending makes onCreateOptionsMenu show it later.
     */
    private void showRefreshMenuItem() {
        boolean needsPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needsPending = false;
        } else {
            needsPending = true;
        }

        this.progressPending = needsPending;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending request.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu; group ids pick the action in onContextItemSelected and
     * the item id carries the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu items at all.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 (ringtone) also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Group 4 shares the track.
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main must provide the recycler, controls stub and ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache-service records for each playlist item with files on
     * disk and with what the service is playing; onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio134915 activity;

        /**
         * Stops early when cancelled, since onStop cancels the task.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            // With no playlist or no cache service nothing is checked and false is returned.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // With storing disabled no file is ever confirmed, so cached flags are cleared.
                boolean allowStore = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // samePlaylist decides whether the service's current item can be matched
                    // against these rows.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // For a different list an empty item is used, so no row counts as playing.
                    AudioItem nowPlaying = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int i = 0;

                    while (i < count && !this.isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // isPlaying here means this row is the service's current item, not
                            // that audio is running.
                            boolean isPlaying = audioItem.isSameAs(nowPlaying);
                            // Only URIs the cache service tracks are reconciled.
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem currentItem = this.activity.cacheService.getItem(url);
                                // An item flagged cached must still have its file; otherwise the
                                // flag is cleared.
                                if (currentItem.cached) {
                                    boolean hasFile = false;

                                    // Requires a non-empty file name resolved through getFilePath;
                                    // any failure leaves hasFile false.
                                    if (allowStore && this.activity.cacheService != null && currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getFilePath(currentItem.fileName);
                                        if ((new File(path)).exists()) {
                                            hasFile = true;
                                        }
                                    }

                                    if (!hasFile) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in DOWNLOADED state without the cached flag is
                                    // either marked cached when its file exists or reset to NONE.
                                    boolean isDownloaded = false;

                                    if (allowStore && this.activity.cacheService != null && currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String path2 = this.activity.cacheService.getFilePath(currentItem.fileName);
                                        if ((new File(path2)).exists()) {
                                            isDownloaded = true;
                                        }
                                    }

                                    if (isDownloaded) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    // Always counts as a change here, since the item ends up
                                    // either flagged or reset.
                                    changed = true;
                                }

                                // State is read from the record fetched before the updates above.
                                CacheItem.CacheState state = currentItem.state;
                                // With auto download on, QUEUED items that can be downloaded and
                                // are not live are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row the service is not
                                    // playing is turned into STOPPED.
                                    if (!samePlaylist || !isPlaying) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing is marked STREAMING or PLAYING while
                            // audio runs, and PAUSED while paused.
                            if (samePlaylist && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem currentItem = this.activity.cacheService.getItem(url);
                                if (currentItem.cached) {
                                    boolean hasFile = false;

                                    if (allowStore && this.activity.cacheService != null && currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getFilePath(currentItem.fileName);
                                        if ((new File(path)).exists()) {
                                            hasFile = true;
                                        }
                                    }

                                    if (!hasFile) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;

                                    if (allowStore && this.activity.cacheService != null && currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String path2 = this.activity.cacheService.getFilePath(currentItem.fileName);
                                        if ((new File(path2)).exists()) {
                                            isDownloaded = true;
                                        }
                                    }

                                    if (isDownloaded) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {

            }

            // The boxed result feeds onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged pass skips the redraw.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's list.
            if (!Radio134915.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws for
            // null or unknown names.
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the time to 0:00.
                    case Preparing:
                        if (Radio134915.this.audioService != null) {
                            Radio134915.this.setTrackTitleText(Radio134915.this.audioService.getNowPlayingText());
                        }

                        Radio134915.this.updatePlayPauseVisibility(true);
                        if (Radio134915.this.progressBlinker != null && Radio134915.this.currentTimeView != null) {
                            Radio134915.this.progressBlinker.stop();
                            Radio134915.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio134915.this.seekBar != null) {
                            Radio134915.this.seekBar.setProgress(0);
                        }

                        Radio134915.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play, stops blinking, and blanks a title that
                    // is not the no_track string.
                    case Stopped:
                        if (Radio134915.this.seekBar == null) {
                            Radio134915.this.seekBar = (SeekBar) Radio134915.this.findViewById(R.id.seekbar);
                        }

                        if (Radio134915.this.seekBar != null) {
                            Radio134915.this.seekBar.setProgress(0);
                        }

                        Radio134915.this.setCurrentTimeText("0:00");
                        Radio134915.this.updatePlayPauseVisibility(false);
                        if (Radio134915.this.progressBlinker != null && Radio134915.this.currentTimeView != null) {
                            Radio134915.this.progressBlinker.stop();
                            Radio134915.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio134915.this.statusText != null && !Radio134915.this.statusText.equals(Radio134915.this.getString(R.string.no_track))) {
                            Radio134915.this.setTrackTitleText("");
                        }
                        break;
                    // Playing resyncs the controls, which also restarts the per-second updater.
                    case Playing:
                        Radio134915.this.syncPlaybackControls();
                        Radio134915.this.updatePlayPauseVisibility(true);
                        if (Radio134915.this.progressBlinker != null && Radio134915.this.currentTimeView != null) {
                            Radio134915.this.progressBlinker.stop();
                            Radio134915.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        Radio134915.this.updatePlayPauseVisibility(false);
                        if (Radio134915.this.progressBlinker != null) {
                            Radio134915.this.progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-track state indicators update.
                RecyclerView.Adapter adapter = Radio134915.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; the time text is updated with or
                // without a seek bar.
                if (Radio134915.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    Radio134915.this.seekBar.setProgress(pos);
                    Radio134915.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    Radio134915.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the no_track string.
                String nowText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (nowText == null || nowText.length() == 0) {
                    nowText = Radio134915.this.getString(R.string.no_track);
                } else if (Radio134915.this.audioService != null && Radio134915.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio134915.this.statusText != null && !Radio134915.this.statusText.equals(Radio134915.this.getString(R.string.no_track))) {
                    // While stopped, a new text blanks the title unless it already shows no_track.
                    nowText = "";
                }

                Radio134915.this.setTrackTitleText(nowText);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message is ignored.
                String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio134915.this.setTrackTitleText(error);
                }
            }

        }
    }

    /**
     * Receives playlist manager results and installs loaded or expanded playlists into the
     * activity, adapter and service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name;
            Playlist newList;
            String action = intent.getAction();
            boolean restartList;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            if ("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and has
                // no list or one that matches the old list. Example: service idle with no list
                // gives true.
                restartList = !(Radio134915.this.audioService == null || Radio134915.this.audioService.getPlaylist() != null && !Radio134915.this.audioService.getPlaylist().matches(Radio134915.this.playlist));
                repeat = Playlist.RepeatMode.OFF;
                // Loaded lists take repeat OFF and the shuffle mode from getPlaybackOrder.
                shuffle = Radio134915.this.getPlaybackOrder();
                newList = Radio134915_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list untouched.
                if (newList != null) {
                    Radio134915.this.playlist = newList;
                    Radio134915.this.playlist.repeatMode = repeat;
                    Radio134915.this.playlist.shuffleMode = shuffle;
                    // Service first, then adapter, so auto-play in refreshPlaylistAdapter sees the
                    // service's updated list.
                    Radio134915.this.syncServicePlaylist(Radio134915.this.playlist);
                    Radio134915.this.refreshPlaylistAdapter();
                    // The loaded list is written back to its file.
                    Radio134915.this.savePlaylistFile();
                    // A service that held no list or the old one gets the new list.
                    if (restartList) {
                        Radio134915.this.audioService.setPlaylist(Radio134915.this.playlist);
                        Radio134915.this.audioService.playerType = 3;
                    }

                    // After the swap the controls and the blinker follow the service's state.
                    Radio134915.this.syncPlaybackControls();
                    if (Radio134915.this.audioService != null && Radio134915.this.isPlayingCurrentPlaylist() && Radio134915.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio134915.this.progressBlinker != null) {
                        Radio134915.this.progressBlinker.start();
                    }
                }

            } else if ("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                Radio134915.this.expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving; expandPlaylist already asked the
                // manager to save after expanding.
                restartList = !(Radio134915.this.audioService == null || Radio134915.this.audioService.getPlaylist() != null && !Radio134915.this.audioService.getPlaylist().matches(Radio134915.this.playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = Radio134915.this.getPlaybackOrder();
                newList = Radio134915_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio134915.this.playlist = newList;
                    Radio134915.this.playlist.repeatMode = repeat;
                    Radio134915.this.playlist.shuffleMode = shuffle;
                    Radio134915.this.syncServicePlaylist(Radio134915.this.playlist);
                    Radio134915.this.refreshPlaylistAdapter();
                    if (restartList) {
                        Radio134915.this.audioService.setPlaylist(Radio134915.this.playlist);
                        Radio134915.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                Radio134915.this.hideRefreshMenuItem();
            } else if (!"com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved results need no handling; errors read their status name from the STATUS
                // extra.
                if ("com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.broadcast.ERROR".equals(action)) {
                    name = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                    if (name != null) {
                        // PlaylistStatus.valueOf needs a valid constant name; only ERROR_EXPANDING
                        // changes the UI by hiding the spinner.
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(name);
                        switch (errorStatus) {
                            case ERROR_EXPANDING:
                                Radio134915.this.hideRefreshMenuItem();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

}
