/*
 * Shows a fixed radio playlist in a list and mirrors a bound playback service into play, pause and
 * stop buttons, a track title and a time readout. The playlist is built from resource arrays, or,
 * when it is expandable, loaded and expanded by a playlist manager service whose broadcasts reach
 * PlaylistManagerReceiver and replace the activity's playlist. onStart binds the player and
 * registers three local receivers; onStop saves, unbinds and unregisters them, so service-driven
 * updates only arrive between those two calls. Context menu choices lead to ringtone setting
 * through a two-step permission flow, sharing, cache downloads, playback commands and a track info
 * dialog. The info dialog uses managed dialogs: showing the progress dialog starts a background
 * fetch whose result ends in showTrackInfo, which fills the info fields and shows the second
 * dialog.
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

public class Radio134903             extends MivorioActivity
                                        implements View.OnClickListener,
                                                   PlaylistAdapter.TrackClickListener,
                                                   PlaylistAdapter.ContextMenuListener
{
    private static boolean firstStart = true;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAccentColor; its value is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    private int appTitleResId = -1;
    /**
     * Set by onToolbarSwatchReady whenever it gets a color other than -1, and used as the
     * background of the controls layout.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and the Stopped handling can compare it against the
     * no_track string.
     */
    private String statusText;
    /**
     * The activity's own playlist, replaced wholesale by the manager's loaded playlist or by the
     * service's matching playlist in onServiceConnected; null until one of the load paths
     * finishes.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in every onStart; the service itself is told its player type
     * separately by the audioService.playerType assignments.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null means not registered: onStart creates and registers each receiver only when null, and
     * onStop unregisters and nulls it, so each register call is matched by one unregister.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind; most callers therefore also check
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop; serviceStarting stays true from
     * the bindService call until onStop, so onStart and playTrackAt do not bind a second time
     * while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * Feature switches for the context menu; onCreateTrackContextMenu adds an entry only when its
     * switch is on and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Hold the context menu group (1 ringtone, 2 notification, 3 alarm) and the list position
     * while a permission prompt or the write-settings screen is open; -1 in either means nothing
     * is pending, and every cancel, deny or finish path resets both.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Flipped on each blinker tick so the time readout alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread even when posted from background task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Builds share text of the form "Title (Artist, Album, Year)" with any missing parts dropped,
     * then appends the URI for remote items. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item adds " " and its uri. A null item or one
     * without title or uri yields empty text, but the result is always the listening_to format
     * filled with that text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays "Song" rather than "Song ()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";

                    // Parts are joined with ", " in the fixed order artist, album, year; each
                    // branch below covers one combination so no leading or doubled separator
                    // appears.
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                            if (haveYear)
                                title += ", " + year;
                        }
                        else if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their URI appended after a space so the shared text carries a
                // playable link; local items do not.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // Without a title the URI alone is used; when the URI is also null or empty the
                // text stays empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Starts the write-settings round trip: the choice is stored in pendingType and pendingItemId,
     * and a positive answer opens the system write-settings screen. onActivityResult receives
     * request code 50, checks canWriteSettings again and, if allowed, replays
     * setRingtoneWithPermission with the stored values. Any other answer or a cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this application's
                            // own package rather than a general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                            // Request code 50 must stay equal to the value tested in
                            // onActivityResult, or the retry after returning from settings never
                            // runs.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                        }

                        default:
                        {
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Second permission gate for setting a sound: external storage write access. Without it the
     * permission is requested with the menu group (1, 2 or 3) as request code, so
     * onRequestPermissionsResult can map it back to a ringtone type; with a rationale needed, a
     * choice dialog comes first. With the permission already granted the group maps straight to a
     * RingtoneManager type and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(DialogInterface dialog,
                                                         int which)
                                     {
                                         switch (which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                             {
                                                 // pendingType equals the type argument here, since
                                                 // both were set at the top of the method, so the
                                                 // request code is again the menu group.
                                                 ActivityCompat.requestPermissions(Radio134903.this,
                                                                                   new String[]
                                                                                       {
                                                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                       },
                                                                                   pendingType);
                                                 break;
                                             }

                                             case DialogInterface.BUTTON_NEGATIVE:
                                             {
                                                 pendingType = -1;
                                                 pendingItemId = -1;
                                                 break;
                                             }

                                             default:
                                             {
                                                 pendingType = -1;
                                                 pendingItemId = -1;
                                                 break;
                                             }
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface dialog)
                                     {
                                         pendingType = -1;
                                         pendingItemId = -1;
                                     }
                                 });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // The type here is the context menu group, which is mapped to the ringtone type.
            switch (type)
            {
                case 1:
                    // Group 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM; other
                    // groups fall through without action but still clear the pending pair.
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            // Cleared only on this direct path; the request paths above leave the pair set so the
            // permission result can still read pendingItemId.
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Text shown in the track info dialog. These fields are filled by showTrackInfo, written to
     * the instance state bundle and read back in onCreate, so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_PROGRESS) and cleared when
     * the fetch ends, is cancelled or fails. It is saved as a Parcelable, so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewBadHtml compares against; restored from the bundle key "LastBad7Html" in
     * onCreate and saved under the same key.
     */
    volatile String lastBadHtml;

    /**
     * Completes a track info fetch: the task and pending item are cleared at once, then the dialog
     * work is posted to the main-thread handler. Example: metadata with song title "X" gives a
     * dialog title of item.title, two line separators and "X". Artist, album and year are set to
     * "" so onPrepareDialog hides those rows; description comes from the item and the scroll
     * offset restarts at 0.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) creates it again from onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastText = "";
                    // The empty metadata object is detected by identity, so only the instance
                    // returned by TrackMetadata.empty() skips the listener statistics block.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                            item.title + separator + separator + info.getSongTitle() :
                            item.title;
                        StringBuilder builder = new StringBuilder();
                        // Any nonzero status counts as online; each statistic goes on its own
                        // line, so the text has five lines with a line separator between each
                        // pair.
                        builder.append(getString(info.status != 0 ?
                                                 R.string.metadata_status_online :
                                                 R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners,
                                                 info.currentListeners, info.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                                 info.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners,
                                                 info.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastText = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, since onPrepareDialog
                    // returns early without filling the view when it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which can
     * be separate objects, then stores the mode name under PLAYLIST_MODE. commit writes
     * synchronously. A null or empty toastText changes the mode silently, which the options-menu
     * paths use.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode,
                                 String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist playerPlaylist = null;

        if (audioService != null)
            playerPlaylist = audioService.getPlaylist();

        if (playerPlaylist != null)
            playerPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The stored value is the enum name, such as "SHUFFLE", so it can be read back
                // with ShuffleMode.valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, and the name goes under REPEAT_MODE. The playlist manager
     * handlers reset repeatMode to OFF whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal by back or outside touch calls only the
     * cancel listener, which is why every caller clears its pending state there as well.
     */
    private void showChoiceDialog(String message,
                                  final DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml still null every
     * non-null URI counts as new. DIALOG_PROGRESS uses it to choose between fetching live-stream
     * metadata and showing empty info.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Runs when the player service connects and settles which playlist object both sides use. If
     * the service has no playlist or an empty one it takes the activity's playlist without
     * autostart; if the service holds a matching playlist, the activity adopts that object so both
     * share the current index and state, and the adapter is rebound to it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // If serviceRef yields null here, the null checks below skip the playlist handover and
            // autoplay, while serviceBound is still set.
            AudioService audioService = (AudioService)binder.serviceRef.get();

            Radio134903.this.audioService = audioService;
            serviceBound = true;

            // Syncing before the playlist handover lets a service that is already playing this
            // playlist update the buttons and time readout at once.
            syncPlayerState();

            // If this playlist is paused, make sure the blinker is running.

            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (Radio134903.this.playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();

                if (service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(Radio134903.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (Radio134903.this.playlist.matches(service_playlist))
                {
                    Radio134903.this.playlist = service_playlist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(service_playlist);
                }

                // Evaluated after the possible swap above, so it reflects whether the service now
                // holds a playlist matching this one.
                boolean isPlayingThisPlaylist = Radio134903.this.playlist.matches(audioService.getPlaylist());
                // An explicit track from the launching intent wins over the start-at-first-track
                // request. Playback starts only when the service is stopped, or paused on a
                // different playlist, so reconnecting never restarts what is already playing. Both
                // flags are cleared afterwards so refreshPlaylistAdapter does not start playback
                // again.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheBound reflects the cache service connection; cacheObserver is cleared when that
     * connection drops.
     */
    private boolean cacheBound;
    private CacheConnectionTask cacheObserver;

    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file, and the
     * records in "Radio134903_cache.dat" are merged into it by mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134903_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Looked up lazily and cached; trackTitleView and seekBar are set back to null in onStop and
     * in playTrackAt so the next access finds them again.
     */
    ImageButton playButton;
    ImageButton pauseButton;
    ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver; while it is null, position
     * updates go through the branches that change only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Named preference file that holds the shuffle and repeat modes; this differs from
     * getPreferences(MODE_PRIVATE), which opens a file named after this activity class and holds
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so the title survives into the saved state
     * even when the track_title view is not inflated yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * False whenever either side is missing; otherwise Playlist.matches decides whether the
     * service is working on this activity's playlist rather than another screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        return playlist.matches(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode rc = Playlist.ShuffleMode.SEQUENTIAL;

        // The configured mode is fixed, so the fallbacks below are never reached.
        if (rc == null)
        {
            if (playlist != null)
                rc = playlist.shuffleMode;
            else if (audioService != null)
                rc = audioService.getShuffleMode();
            else
                rc = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return rc;
    }

    /**
     * Scrolls back to the first row stored by saveListPosition under "listIndex", or to row 0 when
     * nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, such as an empty list, so 0 is stored instead. The playlist's
     * playback state name and current index go under "playerState" and "currentTrack" in the same
     * commit.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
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

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and is
     * treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio present when the type is ringtone. Each failure shows its own long toast. On
     * success the item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
     * whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int pos,
                                     int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else
                    {
                        // Ringtones need telephony, but notification and alarm sounds are still
                        // allowed on devices without a phone radio.
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                        else
                        {
                            Intent service = new Intent(this,
                                                        SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM",
                                             item);
                            service.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER",
                                             playlist.folder);
                            service.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE",
                                             type);
                            startService(service);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Reports true unless a TelephonyManager exists and says PHONE_TYPE_NONE, so a missing
     * telephony service is treated as a phone being present.
     */
    private boolean isPhoneAvailable()
    {
        boolean rc = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            rc = false;

        return rc;
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts above; any other value
     * throws IllegalArgumentException, and setRingtoneFromItem is only called with those three
     * types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134903_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and adds "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * carrying folder, source, modes and the class name as id is stored through the static
     * setLoadedPlaylist before the intent is sent; the expanded result comes back through
     * getLoadedPlaylist in the PLAYLIST_EXPANDED handler. SAVE_AFTER_EXPANDING asks for the result
     * to be written to "Radio134903_playlist.json".
     */
    private void loadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio134903_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio134903/radio_playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id, which the context menu download path sends on as
        // PLAYLIST_ID.
        builder.id = this.getClass().getName();

        Playlist expandedPlaylist = builder.build();

        Radio134903_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio134903_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio134903_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio134903_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio134903_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134903_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        // The spinner is started, or deferred through refreshPending when the menu does not exist
        // yet, and is stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshSpinner();
    }

    /**
     * Saves the current playlist by storing it in the manager's static slot and sending a SAVE
     * intent that names the same JSON file used by LOAD and EXPAND.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio134903_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134903_playlist.json");

        Radio134903_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Carries the service's current track over to a newly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service playlist is the same as the activity's, only the playback state is
        // copied. When it matches neither, the method returns without touching the service.
        // Otherwise the current track is located in the new playlist: the service index is kept
        // while its item still equals the playing item, else the item is searched by identity and
        // then by URI. Example: service index 4, but the playing item now sits at 2 in the new
        // list, so indexOf returns 2.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, from no current item or no match, is skipped so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached even when the service had no playlist, so the service always ends up holding
            // the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call and rebinds it afterwards, restores the saved scroll row,
     * then runs pending autoplay. Autoplay needs both a playlist and a bound service; this method
     * and onServiceConnected each check for the other, so whichever finishes second starts
     * playback, and the cleared flags stop the other from repeating it.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio134903));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (!autoPlayPending)
            {
                // No autoplay requested: returns before the flag reset, which is already false on
                // this path.
                return;
            }
            else
            {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Plays the row at pos: the playlist cursor moves first, the item is read through the adapter
     * so pos means a list row, and the service receives the playlist plus a play command carrying
     * TRACK_INDEX. Nothing is sent when the service is not yet bound or the adapter has no item at
     * pos.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent service = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                service.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                                 pos);
                startService(service);

                // Clearing the cached view makes syncPlayerState rewrite the title, since it
                // refreshes the title only when trackTitleView is null.
                trackTitleView = null;

                // The play command is delivered by startService; binding here only sets up the
                // connection for later state syncing, and is skipped while already bound.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlayerState();
                }
            }
        }
    }

    /**
     * trackInfoScrollY is saved with the dialog and reapplied after layout; retainingInstance is
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    int trackInfoScrollY;
    private boolean retainingInstance;
    private View trackInfoView;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * refreshVisible decides whether the refresh menu item is kept; refreshPending records a
     * spinner start asked for before that item existed.
     */
    private boolean refreshVisible;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra (-1 for none); autoPlayPending
     * asks for the first track on a fresh launch. Both are consumed by onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered with this local manager, so only broadcasts
        // sent inside this process through the same manager reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134903_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // The controls layout is inflated before the button lookups below, since the play,
            // pause and stop buttons live inside it.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // No null check: the content layout must contain the recycler view or the next line fails.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set, so a value already in the field is kept.
        if (appTitleResId == -1)
            appTitleResId = AppInfo.getAccentColor(this);

        boolean getTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was pending, marks this restart as
            // needing fresh track info, which changes the playlist load age below.
            getTrackInfo = showingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                getTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title here puts back the last text without waiting for a service
            // broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from the notification; a rotation has
        // saved state, so playback is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no second load is started; the running load
        // delivers its broadcast to the receiver registered in onStart.
        if (!Radio134903_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Radio134903_track_types,
                                      R.array.Radio134903_track_files);

            if (playlistExpandable)
            {
                refreshVisible = true;
                // Twenty-four hours is 24 * 60 * 60 * 1000 = 86,400,000 ms; when track info is
                // involved, the max age sent is 0 instead.
                long maxAgeMilliseconds =
                    (showingTrackInfo || getTrackInfo) ?
                        0 :
                        24 * 60 * 60 * 1000L;
                Intent playlistIntent = new Intent("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.action.LOAD",
                                                   null,
                                                   this,
                                                   Radio134903_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                                        "Radio134903_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        maxAgeMilliseconds);
                startService(playlistIntent);
            }
            else
            {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Radio134903/radio_playlist_23";

                Playlist.PlaylistExpander loadedBuilder =
                    builder.fromResources(this,
                                       R.array.Radio134903_track_files,
                                       R.array.Radio134903_track_titles,
                                       R.array.Radio134903_track_descriptions,
                                       R.array.Radio134903_track_types);

                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = this.getClass().getName();

                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After a rotation the expandable and refresh flags come from the saved state, so they
            // are recomputed only on a fresh create.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Radio134903_track_types,
                                          R.array.Radio134903_track_files);
                refreshVisible = playlistExpandable;
            }

            if (Radio134903_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys use the music volume settings
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads

        AdManager.loadAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Handles playlist manager results; each broadcast names its action. Only the LOADED and
     * EXPANDED results replace the playlist, NOT_LOADED falls back to expanding, and ERROR stops
     * the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old playlist, so the new copy is handed over only in
                // that case.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                // A loaded playlist always gets repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio134903_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The just-loaded playlist is written straight back through the manager's SAVE
                    // action.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Brings buttons and time up to date against the new playlist object, and
                    // restarts the blinker if the service sits paused on it.
                    syncPlayerState();

                    // If this playlist is paused, make sure the blinker is running.

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it instead.

                loadPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio134903_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no expanded playlist arrived, so the spinner never stays up after
                // an expand finishes.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. The menu is built
     * after onCreate, so without the item the request is stored in refreshPending and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even without a menu item, so a deferred start is dropped once the work has
        // finished.
        refreshPending = false;
    }

    /**
     * The time view is made visible again because the blinker may stop while the text is hidden.
     */
    private void stopTimeBlink()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Applies player service broadcasts to the controls, but only while the service is playing
     * this activity's playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();

            if (!isPlaying)
                return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the STATE extra must hold
                // a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, and the seek bar and time restart at 0 and "0:00".
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // syncPlayerState also schedules the one-second progress polling.
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;
                    }

                    // Paused keeps the last position and starts the blinker so the frozen time
                    // flashes.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        // No changes to progress on pause
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws all rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is passed unchanged to the seek bar and
                    // TimeFormatter.format.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the service is stopped and the
                // title is not that string, a non-empty text is replaced by "" so a stop stays
                // blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so polling ends on its own after a pause or stop; syncPlayerState starts it again.
     * A position of -1 shows "0:00". It reposts on the seek bar when one is known, otherwise on
     * the time view, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(this,
                                                    1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the time text according to blinkVisible and then flips the flag,
     * which makes the readout flash while paused.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Default colors used until applyToolbarColors assigns theme or swatch colors.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Colors the player controls. -1 means take the text color of the theme named by the
     * toolbar_theme attribute; when that attribute is missing, toolbarColor keeps its previous
     * value. Because -1 is also opaque white as an ARGB int, a white argument takes the theme path
     * too. Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
     * their color, and both text views take the same color.
     */
    private void applyToolbarColors(int toolbar)
    {
        if (toolbar == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this,
                                                   R.attr.toolbar_theme);

            if (themeId != 0)
            {
                toolbar = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                                                                              themeId));
                toolbarColor = toolbar;
            }
        }
        else
        {
            toolbarColor = toolbar;
        }

        // accentColor falls back to toolbarColor when no toolbar theme is set.
        int accent = toolbarColor;

        int themeId = ThemeUtils.resolveAttr(this,
                                               R.attr.toolbar_theme);

        if (themeId != 0)
        {
            accent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                                                                           themeId),
                                               toolbarColor);
        }

        accentColor = accent;

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(toolbarColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Swatch colors from the base activity: the toolbar color paints the controls background
     * unless it is -1, and the text color tints icons and text through applyToolbarColors, which
     * treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int textColor)
    {
        if (toolbarColor != -1)
        {
            toolbarSwatch = toolbarColor;

            {
                LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);

                if (topLayout != null)
                    topLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write-settings screen opened with request code 50; permission is checked
        // again through canWriteSettings instead of reading the result code. With permission, the
        // stored request is replayed and continues to the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingType, pendingItemId);
            }
            else
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M) apps need no runtime grant to write system settings, so
     * the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            rc = Settings.System.canWrite(this);

        return rc;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play needs a bound service: the playlist is handed over and a play command is sent
            // for the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent service = new Intent(audioService.getPlayAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                                     currentTrack);
                    service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",
                                     3);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getPreviousAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, reading the playlist's mode when there
                // is one; the toast reports the new state.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or a null mode as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pulls state from the service instead of waiting for broadcasts, used after binding, on start
     * and when playing begins. It acts only while the service plays this playlist. The title is
     * rewritten only when trackTitleView is null, and the callback is removed before reposting, so
     * repeated calls leave one pending poll, not several.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                // A position of -1 from the service shows as "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. A playing flag is downgraded to false unless the
     * service plays this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
            playing = isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is reused so a quick run of mode changes replaces the text on screen instead of
     * queuing several toasts.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The base activity calls this to set the layout; audio_main holds the music_controls stub,
     * the recycler view and the ad container that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner methods, and a spinner start deferred by
        // refreshPending runs now that the item exists. Without refresh the field is cleared so
        // those methods cannot touch a stale item.
        if (refreshVisible)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same container used by onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean optionHandled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                optionHandled = true;
                break;
            }

            // The list position is saved before reloading, so refreshPlaylistAdapter restores the
            // same row when the new playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                optionHandled = true;
                break;
            }

            // The three repeat options count as handled only when a playlist exists; otherwise the
            // selection goes on to the superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                }

                break;
            }

            // Share text preference: the service's now-playing text, unless it is empty or the
            // no_track string, plus the URI for a remote item; else the playlist's current item;
            // else "listening to" with the app name.
            case R.id.share:
            {
                String text = "";
                optionHandled = true;

                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();

                    // If we're playing a track, include its title in the status.  If we're not playing
                    // anything, don't include a status.

                    if (track != null &&
                        track.length() > 0 &&
                        !track.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                                     AppInfo.getAppName(this, appTitleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            }

            // The shuffle options change the mode without a toast and leave optionHandled false,
            // so the superclass also receives the selection.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }

                optionHandled = true;
                break;
            }

            default:
                break;
        }

        return optionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    /**
     * Binds the player service once, with the START action and player type extra, then registers
     * the audio, ringtone and playlist receivers, and finally syncs the controls from the service
     * if it is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent service = new Intent("com.mivorio.dev516441.app520548.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",
                             3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            // Local broadcasts are matched against the filter's categories too; CATEGORY_DEFAULT
            // is added to every filter here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                                                  intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                                  intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Register a broadcast receiver for the playlist manager events we care about.

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio134903.PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                                                  intentFilter);
            }
        }

        syncPlayerState();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless a save is already running,
     * cancels the cache task, unbinds, unregisters the three receivers, removes the progress
     * polling and drops cached views. stopRefreshSpinner also clears refreshPending, so a deferred
     * spinner is not carried into the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Radio134903_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Reset together so the next onStart binds again.
            serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);

        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Record if the dialogs are showing so we can restore them in onCreate.

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The visible row is saved on every pause, so leaving the screen by any route keeps the list
     * position.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Cancels an info fetch still running and drops the pending item and service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Builds the two managed dialogs once per id. The info dialog's view is kept in trackInfoView
     * so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rc = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                rc =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // brought back after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                rc = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later request builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
            {
                rc = super.onCreateDialog(id);

                break;
            }
        }

        return rc;
    }

    /**
     * DIALOG_TRACK_INFO fills the info view from the trackInfo fields; DIALOG_PROGRESS starts the
     * background fetch that later calls back into showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showTrackInfo set the flag and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                         trackInfoTitle :
                                         getString(R.string.track_has_no_title));

                // Each section below toggles its heading, divider and text together: all visible
                // when the text is non-empty, all gone otherwise.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        return;
                    }

                    // Adjust the scroll position to recreate the user's scroll.

                    final ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (view != null)
                    {
                        Runnable runnable =
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    view.scrollTo(0,
                                                  trackInfoScrollY);
                                }
                            };
                        view.post(runnable);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // The fetch starts here, so every showDialog(DIALOG_PROGRESS) with a pending item
                // starts one; pendingTrackInfoItem is restored in onCreate, so a recreated
                // progress dialog can fetch again.
                AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    // For live streams, metadata is fetched by URI unless the URI equals
                    // lastBadHtml, in which case empty info is shown directly without a request.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            Radio134903MetadataListener callback = new Radio134903MetadataListener(this, item);
                            MetadataTask task = new MetadataTask(callback);

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        Radio134903TrackInfoListener callback = new Radio134903TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                // Create the full path in the assets folder
                                String assetPath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetPath = audioFolder + "/" + assetPath;

                                // Get the file descriptor and drop it into
                                // an array for the AsyncTask to chew on.

                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the task and pending item are
                                // dropped and a runnable that shows the item without tags is
                                // posted instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Radio134903TrackInfoWithoutTags(this, item));

                                return;
                            }
                        }
                        else
                        {
                            // Items that are neither live streams nor assets are read by URI
                            // through StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so a failure runnable is
                    // posted.
                    if (handler != null)
                        handler.post(new Radio134903TrackInfoFailure(this));
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles the cache service's records with the playlist and the player on a background
     * thread. For each tracked item the cached flag and DOWNLOADED state are checked against the
     * file on disk; with a player bound, queued items are re-queued and play states are rewritten
     * to match the current track. The result says whether any record changed, and onPostExecute
     * redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
    {
        Radio134903 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean refreshAdapter = false;
            Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int c = activity.playlist.size();

                    // isCancelled is checked per item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < c && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // A cached flag is dropped when caching is disabled or the file
                                // name is missing or the file is gone.
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }

                                    refreshAdapter = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are handed to the downloader only when
                                // auto-download is on and the item is downloadable and not a live
                                // stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                        if (!item.type.isLiveStream())
                                            activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemState(path,
                                                CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING or PLAYING from the
                            // service, or to PAUSED; a stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                String audioPath = item.uri;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(audioPath,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(audioPath,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    refreshAdapter = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(audioPath,
                                            CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the file checks run.
                    int c = activity.playlist.size();

                    for (int i = 0 ; i < c && !isCancelled() ; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String path = item.uri;

                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }

                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return refreshAdapter;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean refreshAdapter)
        {
            // No redraw after cancellation, or when no record changed.
            if (!isCancelled() && refreshAdapter)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(final int pos)
    {
        if (pos < 0)
            return;

        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu groups encode the action and the item id carries the list row: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                         int itemNum)
    {
        if (playlist != null && playlist.isValidIndex(itemNum))
        {
            AudioItem item = playlist.getItem(itemNum);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemNum, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, itemNum, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the list row; an item id of -1 goes
     * straight to the superclass. Handled groups return true, and unknown groups fall to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemNum = item.getItemId();

        if (itemNum != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Groups 1, 2 and 3 act only when their switch is on, and pass through the
                    // write-settings step before the storage permission step.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1,
                                                      itemNum);
                        else
                            requestWriteSettingsPermission(1,
                                                           itemNum);
                    }

                    break;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemNum);

                        if (audioItem != null)
                        {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2,
                                                      itemNum);
                        else
                            requestWriteSettingsPermission(2,
                                                           itemNum);
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3,
                                                      itemNum);
                        else
                            requestWriteSettingsPermission(3,
                                                           itemNum);
                    }

                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemNum);

                            if (audioItem != null)
                            {
                                // buildNowPlayingText returns the listening_to format; the
                                // app-name fallback below is used if that string comes back empty.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemNum);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code. PendingIntent
                                // matching ignores extras, so with flags 0 a reused code would
                                // return an earlier pending intent carrying the old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // Create an intent to start playing the selected track.

                                Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                                               null,
                                                               this,
                                                               AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                                                    itemNum);
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",
                                                    3);

                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);

                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio134903_PlaylistManager.getActionPrefix());

                                // Pass the title along so the player can show it.

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE",
                                                        title);
                                }

                                // Create the intent the audio service uses to have the playlist
                                // manager reload the playlist.

                                Intent playlistLoadIntent = Radio134903_PlaylistManager.createLoadIntent(this,
                                                                                                         "Radio134903_playlist.json");
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                                             RequestCodes.next(),
                                                                             playlistLoadIntent,
                                                                             0));

                                // Create the pending intent to tell the audio cache service
                                // to play the selected track when it finishes downloading.

                                PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(this,
                                                             requestCode,
                                                             playIntent,
                                                             0);

                                // If we created the intent, kick off a download and play when completed

                                if (pendingPlayIntent != null)
                                {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // carries the same pending play intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri,
                                                                   false,
                                                                   true,
                                                                   pendingPlayIntent);
                                    }
                                    else
                                    {
                                        Intent service =
                                            new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);

                                        service.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                                         audioItem.uri);
                                        service.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY",
                                                         true);
                                        service.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT",
                                                         pendingPlayIntent);

                                        startService(service);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                                   R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG)
                                         .show();
                                }
                            }
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemNum);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Group 12 queues a download without autoplay, through the
                                    // bound cache service when available or through a DOWNLOAD
                                    // intent.
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                                    audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY",
                                                    false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    if (playlist != null)
                    {
                        // Group 13 only works while the cache service is bound; there is no intent
                        // fallback for cancelling.
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemNum);

                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemNum);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                                audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                {
                    playTrackAt(itemNum);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // track of a service playlist that matches this one.
                        boolean trackPlaying =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemNum);

                        if (trackPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent service = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                            startService(service);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean trackPlaying =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemNum);

                        if (trackPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent service = new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                            startService(service);
                        }
                    }

                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean stopped = false;

                        boolean trackPlaying =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemNum);

                        // Group 18 rewinds: the current track's playback position and its cached
                        // progress go to 0; for other rows only the cached progress is reset,
                        // which needs the cache service. The rows are redrawn only when something
                        // was reset.
                        if (trackPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.resetPosition();

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemNum),
                                                                   0);

                            stopped = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemNum),
                                                                   0);

                                stopped = true;
                            }
                        }

                        if (stopped)
                        {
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
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Shared across instances; isParentReachable checks with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The request code is the menu group from setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. An empty grantResults, which the platform sends when the request is
     * interrupted, counts as denied. The pending pair is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the context menu group; map it to the ringtone type.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingItemId = -1;
    }
}
