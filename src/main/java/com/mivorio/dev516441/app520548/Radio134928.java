/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a play/pause/stop bar whose colours follow the toolbar theme. The playlist is built straight
 * from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Radio134928_PlaylistManager, which answers through local broadcasts. The activity binds the
 * service in onStart and unbinds it in onStop, registering and unregistering its broadcast
 * receivers at the same points. Service state arrives through AudioServiceReceiver, and most UI
 * updates only act while the service holds a playlist that matches this screen's. Per-track
 * context menu actions cover track info dialogs, caching, sharing and setting ringtones, the last
 * behind a write-settings step and then a storage-permission step.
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
 * Handles the control buttons itself as View.OnClickListener, and receives row taps and row
 * context-menu creation from PlaylistAdapter through its two listener interfaces; refreshTrackList
 * passes this activity to the adapter for all three roles.
 */
public class Radio134928 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 marks it as not yet filled; onCreate sets it once from AppInfo.getAccentColor, and the
     * share handlers later pass it to AppInfo.getAppName.
     */
    int fallbackTitleRes = -1;
    /**
     * Ringtone group (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or the
     * system write-settings screen is open, so the request can resume when the result comes back;
     * -1 means nothing is pending.
     */
    private int pendingRequestGroup = -1;
    /**
     * Playlist position paired with pendingRequestGroup; every path that finishes, refuses or
     * cancels a request resets both to -1 together.
     */
    private int pendingRequestId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Kept and reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB defaults used until applyControlColors takes colours from the toolbar theme or swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
     * called, so a second onStart before the connection arrives does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false and gate both the context-menu entries and their handlers in
     * onContextItemSelected, so a stale menu item cannot act on its own.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share action to the toolbar with an icon, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkState = false;
    /**
     * Each run flips the elapsed-time view between shown and hidden: with blinkState false the
     * view goes INVISIBLE and the flag becomes true, so the next run makes it VISIBLE again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * showTrackInfo posts its dialog work here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Filled in onCreate from the default display, if one is available.
     */
    private int displayRotation = -1;
    private SeekBar seekBar;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshTrackList, whichever first finds both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshes the elapsed time (and the seek bar when one is found) and reposts itself every
     * 1000 ms only while the service is playing, so it stops on its own once playback stops. It
     * uses the seek bar as its timer host when present and the time view otherwise; onStop removes
     * it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the text then falls
                    // back to "0:00" rather than formatting a negative value.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setElapsedText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setElapsedText(TimeFormatter.format(progress));
                    else
                        setElapsedText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item. Any non-empty artist, album and year go in brackets after
     * the title in that order, comma-separated, so title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". Remote items get their URI appended after a space. With no title the
     * URI alone is used. The result is always passed through the listening_to format string, even
     * when the inner text is empty.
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

                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);

                // The bracketed part is added only when at least one of the three fields is
                // non-empty, so a bare title stays without "()".
                if (useArtist || useAlbum || useYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (useArtist)
                    {
                        sb.append(artist);
                        if (useAlbum)
                            sb.append(", ").append(album);
                        if (useYear)
                            sb.append(", ").append(year);
                    }
                    else if (useAlbum)
                    {
                        sb.append(album);
                        if (useYear)
                            sb.append(", ").append(year);
                    }
                    else if (useYear)
                    {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Turns a RingtoneManager type into its display name for toast messages; callers pass only the
     * three RingtoneManager constants, and any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Second step of setting a ringtone, after write-settings access is confirmed: it checks
     * storage permission. If granted, it sets the sound right away; if not, it either shows a
     * rationale dialog first or asks directly. The group number doubles as the permission request
     * code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to the three ringtone
     * types.
     */
    private void setRingtoneWithPermission(int ringtoneType, final int position)
    {
        // Stored before any dialog so the listeners below and the permission callback can still
        // see the request after this method returns.
        this.pendingRequestGroup = ringtoneType;
        this.pendingRequestId = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(Radio134928.this, permission);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the permission is asked for only after the
            // user presses OK; Cancel, other buttons and back all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingRequestGroup still holds ringtoneType from the start of
                                // this method, so the request code is the same 1 to 3 used on the
                                // direct path.
                                ActivityCompat.requestPermissions(Radio134928.this, permissions, pendingRequestGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Radio134928.this, permissions, ringtoneType);
            }
            // The request now finishes asynchronously in onRequestPermissionsResult, or is dropped
            // by the dialog listeners; the code below runs only when permission was already held.
            return;
        }
        // Group 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value
        // does nothing but still clears the pending state below.
        switch (ringtoneType)
        {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestId = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before Android M, apps could write system settings without a runtime grant, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Treats any phone type other than PHONE_TYPE_NONE as a cellular radio, and returns true when
     * no TelephonyManager is available, so the ringtone entry is not hidden in that case.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return true;
    }

    /**
     * First step for devices that need explicit write-settings access: it remembers the request
     * and, after the user confirms, opens the system screen for this package. The answer arrives
     * in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int position)
    {
        this.pendingRequestGroup = ringtoneType;
        this.pendingRequestId = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        // The settings screen returns no useful result code, so onActivityResult
                        // checks canWriteSettings again instead of relying on resultCode.
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestGroup = -1;
                pendingRequestId = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * For the write-settings request the grant is checked afresh. If it is now held and a request
     * is still pending, the flow carries on into the storage-permission step; otherwise the
     * pending request is cleared. Every request code is then passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Both values must still be set; a dialog cancelled earlier in the flow would
                    // have reset them to -1.
                    if (pendingRequestGroup != -1 && pendingRequestId != -1)
                        setRingtoneWithPermission(pendingRequestGroup, pendingRequestId);
                }
                else
                {
                    pendingRequestGroup = -1;
                    pendingRequestId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups sent by setRingtoneWithPermission. An empty
     * grantResults array, which is what an interrupted request yields, or a denial sets nothing.
     * The pending state is cleared afterwards for every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestId = -1;
    }

    /**
     * Runs its checks in order (storage mounted, playlist present, valid item, not a live stream,
     * cellular radio for the ringtone type) and shows a toast for the first one that fails. When
     * all pass, the item, its playlist folder and the RingtoneManager type are sent as extras to
     * SetRingtoneService, which does the work off this screen.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range position leaves item null and ends in the "could not get
                // selected item" toast instead of an exception.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the phone ringtone needs a cellular radio; notification and alarm
                        // sounds are still allowed on devices without one.
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            final Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneService);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or an absent card counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * These track-info fields hold the text shown in the track info dialog. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_PROGRESS), read in
     * onPrepareDialog, and cleared when results are shown or the fetch is cancelled. A non-null
     * value restored in onCreate forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, held so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from any thread is seen by the next reader; isHtmlChanged
     * compares stream URIs against it to decide whether live-stream metadata should be fetched
     * again.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh progress should be shown but the refresh menu item did not exist yet;
     * onCreateOptionsMenu then expands the item once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * This screen's playlist. It may be replaced by the service's own instance when the two match,
     * so later changes to current index or modes affect both.
     */
    private Playlist playlist;
    private Radio134928.CacheSyncTask cacheSyncTask;
    private CacheConnectionTask cacheTask;

    /**
     * Runs when the AudioService binding completes: it records the service and refreshes the
     * controls, then reconciles playlists. An empty service gets this playlist, and a matching
     * service playlist is adopted, so both share one object. Last, it starts any auto-play that
     * was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                blinker.stop();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist with auto-start off, so binding
                // alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // A playlist that does not match is left alone so audio from another screen
                    // keeps playing; only a matching one is adopted and pushed into the adapter.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // "Idle" means stopped, or paused on a different playlist; for example, paused on
                // this same playlist is not idle, so reopening the screen does not restart that
                // track.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                // An explicit track from the intent wins over the default of playing track 0. Both
                // flags are cleared even when the service was busy, so auto-play is tried only
                // once. refreshTrackList holds the same logic, because the service connection and
                // the playlist load can finish in either order.
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Shows pause while playing and play otherwise, but treats the player as idle unless the
     * service holds this screen's playlist, so another screen's audio never shows here as playing.
     * Button views are looked up lazily, since they may not be cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null and for a URI equal to lastBadHtml, so a live stream whose URI is
     * recorded there skips the metadata fetch and shows empty metadata.
     */
    private boolean isHtmlChanged(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finishes a track info request. It clears the task state at once, then, on the UI thread,
     * closes the progress dialog, fills the track-info fields and opens the track info dialog.
     * Stream statistics from trackData become the listener-statistics text, while artist, album
     * and year are emptied so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackData)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String description;
                    // The reference check against TrackMetadata.empty() treats that shared empty
                    // instance as "no metadata", the same as null.
                    if (trackData != null && trackData != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line, then the song, for example "Radio X", blank line, "Song".
                        if (trackData.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackData.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status counts as online.
                        String onlineMsg = getString((trackData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(onlineMsg).append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, trackData.bitrate));
                        description = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            };
            uiHandler.post(runnable);
        }
    }

    /**
     * When bound to AudioCacheService, it points the service at the shared "audio_cache.dat" file
     * and calls mergeAndDelete on this screen's own cache file. On disconnect it drops the bound
     * flag and the connection task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134928_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one; most UI updates from the service are gated on this.
     */
    private boolean isPlayingPlaylist()
    {
        boolean matches = false;
        if (audioService != null && playlist != null)
            matches = playlist.matches(audioService.getPlaylist());
        return matches;
    }

    /**
     * statusText is stored even when the view is not found yet, so it is saved with the instance
     * state and reapplied in onCreate.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Caches the elapsed-time view on first use; onStop keeps this cache, unlike the title view.
     */
    private void setElapsedText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Null-safe: false without a bound cache service or with an empty name; otherwise it asks the
     * service for the file's path and checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets the shuffle mode on both this playlist and the service's (often the same object). It
     * saves the choice as the enum name under "PLAYLIST_MODE" in the app-wide preferences with
     * commit, which writes synchronously, then toasts the message if one is given.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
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
     * Same pattern as setPlaylistOrder, except that the service is updated through setRepeatMode
     * and the choice is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Ignores null or empty messages; otherwise it retexts and reshows one shared Toast, so quick
     * repeated taps show the latest text only.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means "take the text colour from the toolbar theme"; any other value is used
     * as given. If the theme attribute is 0 and -1 was passed, the previous toolbarTextColor
     * stays. The accent is then derived from the text colour through the theme. Play, pause, stop,
     * the title and the elapsed time are all tinted with the text colour.
     */
    private void applyControlColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themeResId = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getTextColor(themeResId);
                accentColor = toolbarTextColor;
            }
        }
        else
        {
            toolbarTextColor = accentColor;
        }
        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themeResId = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(themeResId, toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Last text shown as the track title, possibly an error message or the no_track placeholder;
     * the Stopped and now-playing handlers compare against it.
     */
    private String statusText;

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the screen: it inflates the radio control bar, wires the buttons, restores saved
     * track-info state, and decides auto-play from the intent. It then loads the playlist, either
     * right away from resources or through the playlist manager service whose reply arrives in
     * PlaylistManagerReceiver. Binding the audio service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134928_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout itself instead of replacing it with the
            // stub's id, so lookups such as R.id.play still find the controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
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

        // Filled only once; a later call keeps the existing value.
        if (fallbackTitleRes == -1)
            fallbackTitleRes = AppInfo.getAccentColor(this);

        // Becomes true when a track info dialog was showing or being fetched before the restart;
        // that forces a fresh playlist load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        boolean startedFromNotification = false;
        if (startIntent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is armed only on a fresh launch, not after a restore and
        // not when opened from the playback notification.
        if (savedInstanceState == null && !startedFromNotification)
            autoPlayPending = true;

        // Load the playlist unless the playlist manager is already loading it
        if (!Radio134928_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through Radio134928_PlaylistManager, which reports back with
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134928_track_types, R.array.Radio134928_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it is sent as the MAX_AGE_MILLISECS
                // extra, and drops to 0 whenever track info needs to be restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                final Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.action.LOAD", null, this, Radio134928_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134928_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // Load playlist immediately and refresh the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder is used later to build asset paths as folder + "/" + uri, for example
                // "Radio134928/radio_playlist_37/<uri>".
                expander.folder = "Radio134928/radio_playlist_37";
                expander = expander.fromResources(this, R.array.Radio134928_track_files, R.array.Radio134928_track_titles, R.array.Radio134928_track_descriptions, R.array.Radio134928_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The id is the class name, which playlist matching presumably compares;
                // expandPlaylist uses the same id, folder and modes so the two builds match.
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // A load is already running: flags are reset only on a fresh start, since after a
            // restore the saved values from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134928_track_types, R.array.Radio134928_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Reopens the refresh progress if an expansion is still in progress.
            if (Radio134928_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks for colours from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyControlColors(-1);
    }

    /**
     * Pairs with onStop. It binds AudioService (auto-created) with player type 3 and registers the
     * audio, ringtone and playlist-manager receivers on the local broadcast manager. Each step is
     * skipped when already done, and onStop nulls the receivers so the next onStart registers them
     * again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in flight is not repeated; onServiceConnected
        // sets serviceBound.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls at once when the service reference is still held from before;
        // otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Syncs the controls with the service, but only while the service holds this playlist. The
     * title is fetched only when trackTitleView is null, which is its state after onStop or
     * playTrackAt. The position read from the service sets the elapsed text, and a progress tick
     * is scheduled while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int duration = audioService.getPosition();
                    if (duration != -1)
                        setElapsedText(TimeFormatter.format(duration));
                    else
                        setElapsedText("0:00");
                    if (audioService.isPlaying() && currentTimeView != null)
                    {
                        // Removing before posting keeps only one ticker in flight when this runs
                        // many times in a row.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setElapsedText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the managed dialogs. DIALOG_PROGRESS is an indeterminate spinner whose cancel also
     * cancels the running info task. DIALOG_TRACK_INFO inflates audio_track_info and keeps the
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        final ProgressDialog progressDialog;
        switch (id)
        {
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertDialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Both the OK button and cancel clear the flag, so the dialog is not
                        // recreated after the next rotation.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. For track info it fills the title and shows the
     * heading, divider and text of each optional section only when that field is non-empty. For
     * the progress dialog it starts the fetch suited to pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView itemText;

                    itemText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (itemText != null)
                        itemText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog's layout pass;
                                // scrolling earlier has no content height to scroll within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks a fetch by item kind. Live streams get a MetadataTask unless isHtmlChanged
            // returns false, in which case empty metadata is shown at once. Assets are opened with
            // AssetManager.openFd and read by AssetTrackInfoTask. Anything else goes to
            // StreamInfoTask by URI. Each task is stored in trackInfoTask so it can be cancelled.
            case DIALOG_PROGRESS:
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isHtmlChanged(item.uri))
                        {
                            pendingTrackItem = item;
                            Radio134928MetadataListener streamListener = new Radio134928MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(streamListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        Radio134928TrackInfoListener infoListener = new Radio134928TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Prefixes a non-empty playlist folder, for example folder "f" and
                                // uri "a.mp3" become "f/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetPath = assetFolder + "/" + assetPath;
                                assetTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Radio134928TrackInfoWithoutTags(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No pending item, as after a restore that saved none, so a failure runnable
                    // is posted instead of a fetch.
                    if (uiHandler != null)
                        uiHandler.post(new Radio134928TrackInfoFailure(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list scroll position and playback state to the activity-private preferences on
        // every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info fields, refresh-action flags and status text read back in onCreate. The
     * scroll offset is saved only while the track info dialog is showing and its view exists;
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * setCurrentPlaylist is called before startService, so the playlist manager already holds this
     * playlist when the SAVE action runs.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.action.SAVE", null, this, Radio134928_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134928_playlist.json");
        Radio134928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * cache syncing, unbinds the service, and unregisters and nulls every receiver. It also stops
     * the progress ticker and drops cached views; nulling trackTitleView makes updatePlaybackUi
     * reload the title after the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio134928_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBinding is cleared only here, when the connection completed; unbindService is
            // only valid for a bound connection.
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any info fetch before the activity goes away and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration-change instance is being kept; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * The share item is pinned with an icon or removed, depending on shareMenuVisible. The refresh
     * item is kept only when needRefreshAction, and its progress is shown now if showRefreshAction
     * was called before the menu existed. The base class gets the inflater and menu with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Shuffle items, and repeat items when there is no playlist, set
     * handled false so the item still falls through to super. Refresh saves the list scroll and
     * starts a playlist expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.share:
                // Share text comes first from the service's now-playing text plus the URI of a
                // remote item, then from the playlist's current item, and finally from the app
                // name when both give nothing.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }
                if (nowPlayingText.length() == 0)
                {
                    final int nowPlayingTextFormat = R.string.listening_to;
                    nowPlayingText = getString(nowPlayingTextFormat, AppInfo.getAppName(this, fallbackTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now and the deferred flag is
     * cleared; otherwise the flag is set so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction()
    {
        boolean showNow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showNow = false;
        }
        startProgressWhenReady = showNow;
    }

    /**
     * Collapses the refresh item when present and cancels any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to "Radio134928_playlist.json". The skeleton published with setCurrentPlaylist
     * carries the same folder, id and modes as onCreate's build, so the result matches. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which also hides
     * the progress this method shows.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134928_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134928/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlistToExpand = expander.build();
        Radio134928_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134928_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134928_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134928_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134928_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134928_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll. Once both the playlist and the service exist, it runs the one-shot auto-play, the
     * same rule as in onServiceConnected.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134928));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playlistMatches)))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playlistMatches)))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the index from the activity-private preferences (getPreferences), unlike shuffle and
     * repeat, which live in the shared app preferences; 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(KEY_LISTINDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. NO_POSITION, returned when no row is fully visible, is stored as 0.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LISTINDEX, firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dispatches control-bar taps by view id. Play hands this playlist to the service and starts
     * its current index. Previous and next go through the service only when it holds this
     * playlist; otherwise they just move the local current index and redraw the list. Shuffle
     * toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null )
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if ((playlist != null ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    private static String getEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134928_activity_title);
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

    /**
     * A colour of -1 leaves the control bar background unchanged; the accent is still applied, and
     * -1 there means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, int accent)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyControlColors(accent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Makes index current in this playlist, then, when the adapter has that row and the service
     * exists, gives the service the playlist with auto-start off and sends PLAY with the index.
     * Nulling trackTitleView makes updatePlaybackUi fetch the new title. Without a service or a
     * row, only the current index moves.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // The play intent is also used to bind when no connection exists; onServiceConnected
            // then refreshes the UI, so this path returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, which a RecyclerView reports for rows no longer bound, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which is how
     * onContextItemSelected decodes it. Track info appears only for a real item; ringtone also
     * needs a cellular radio; the other entries depend on their allowed flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        MenuItem menuItem;
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menuItem = menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio())
                menuItem = menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menuItem = menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menuItem = menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menuItem = menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id; -1 and unknown
     * groups go to super. Handled groups return true even when their checks fail and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 11:
                if (playlist != null)
                {
                    final AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        int startPlaybackRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String cacheTitle = cacheItem.title;

                        Intent startPlaybackIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, Radio134928.this, AudioService.class);
                        startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                        startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        String prefix = Radio134928_PlaylistManager.getActionPrefix();
                        startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (cacheTitle != null && !cacheTitle.isEmpty())
                            startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", cacheTitle);

                        Intent loadPlaylistIntent = Radio134928_PlaylistManager.buildLoadIntent(Radio134928.this, "Radio134928_playlist.json");
                        int updateIntentRequestCode = RequestCodes.next();
                        final PendingIntent updateIntent = PendingIntent.getService(Radio134928.this, updateIntentRequestCode, loadPlaylistIntent, 0);
                        startPlaybackIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", updateIntent);
                        // The cache service fires this play intent once the download finishes. It
                        // carries the track index, the playlist id, the manager prefix, an
                        // optional title and a pending load of the saved playlist.
                        PendingIntent autoplayIntent = PendingIntent.getService(Radio134928.this, startPlaybackRequestCode, startPlaybackIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI and auto-play intent starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent startServiceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", cacheItem.uri);
                                startServiceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                startServiceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(startServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Radio134928.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    final AudioItem queueItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued; this download
                    // has auto-play off.
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", queueItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.queueDownload(queueItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; with none, this does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem stopItem = playlist.getItem(position);
                    if (stopItem != null)
                        audioCacheService.cancelDownload(stopItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so another screen's audio is untouched.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // increment works as a flag: it becomes 1 whenever a saved progress was reset,
                    // which triggers one list redraw.
                    int increment = 0;
                    // For the current track the live position is reset too; for any other row only
                    // the cached progress is zeroed, which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        increment = 1;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        increment = 1;
                    }

                    if (increment > 0)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    final AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        // With no bound cache service, a DELETE intent carrying the item's URI
                        // starts the service instead.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    // The progress dialog does the fetch in onPrepareDialog using
                    // pendingTrackItem, so it must be set before showDialog.
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null)
                    {
                        pendingTrackItem = trackInfoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Write-settings access is checked first; the storage-permission step in
                    // setRingtoneWithPermission follows either now or after the settings screen
                    // returns.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            // buildNowPlayingText wraps even empty text in the listening_to
                            // format.
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0)
                            {
                                final int nowPlayingTextFormat = R.string.listening_to;
                                nowPlayingText = getString(nowPlayingTextFormat, AppInfo.getAppName(this, fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    /**
     * Registered in onStart and nulled in onStop, so a null value means "not registered".
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with repeat
     * OFF and the current shuffle mode, sync it with the service, and redraw the list; LOADED also
     * saves it. NOT_LOADED starts an expansion. EXPANDED and an ERROR_EXPANDING status hide the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: a service with no playlist, or one
                // matching the old playlist, counts as a match and is given the new one.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio134928_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    // Saved again right after loading; on the expanded path, saving is left to the
                    // manager through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blink the elapsed time while this playlist is paused
                    if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        blinker.stop();
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio134928_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    // Carries the service's current track and state over to the given playlist and hands it to the service
    private void syncPlaylist(Playlist playlist)
    {
        // With no service playlist, the given playlist is handed over as is; it is also handed
        // over when the service already holds the exact object in this.playlist.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(this.playlist))
                {
                    // A service playlist with different content is left playing and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or does not point at the item it is actually
                    // playing, that item is looked up in the new playlist, first as an item and
                    // then by URI; -1 remains when neither finds it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found in the new list keeps that playlist's own current index.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the playlist.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Keys for the saved-instance bundle and the activity-private preferences; changing a string
     * orphans values saved under the old one.
     */
    private static final String KEY_LISTINDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids must be distinct from one another and from the other groups handled
     * in onContextItemSelected: 1 to 4 and 11 to 19.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs built in onCreateDialog; other ids are passed to super.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Kept distinct from the permission request codes 1 to 3, which share nothing with activity
     * results but are easier to trace apart.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * A named file shared app-wide, not the activity-private preferences used for the list scroll;
     * the shuffle and repeat choices are stored here.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * These three ids equal the group numbers that setRingtoneWithPermission and
     * onRequestPermissionsResult map to ringtone types.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;

    private final static int MENU_GROUP_SHARE = 4;

    /**
     * Mirrors service broadcasts in the UI, but drops them all unless the service holds this
     * screen's playlist. State changes update the title, buttons, time display and blinker, then
     * redraw the list. Position, now-playing text and error broadcasts update the time or the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // A new track is starting: the progress is reset to zero and the title is
                    // taken from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;

                    // The seek bar is looked up lazily because onStop nulls the cached one.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Redrawn on every state change, since rows can reflect playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty update becomes the no_track placeholder; a non-empty update while
                // stopped becomes blank, unless the title already shows that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing. doInBackground reports whether any record changed, and onPostExecute
     * then redraws the list. Without a service only the cached flags and DOWNLOADED states are
     * repaired; with one, stale playing states are stopped and the current item gets its live
     * state. Both loops end early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio134928 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updatedItems = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean servicePlaylistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // item, so the sameItem checks below only hold for this screen's track.
                    AudioItem serviceItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or whose cache is
                                // off, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    boolean fileCached = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updatedItems = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedItems = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, records still QUEUED are queued again if
                                // they are downloadable and not live streams.
                                if (isAutoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylistMatches || !sameItem))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updatedItems = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (servicePlaylistMatches && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemState(uri, state);
                                    updatedItems = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemState(uri, state);
                                    updatedItems = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileCached = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileCached)
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileCached)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    continue;
                                }
                                updatedItems = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return updatedItems;
        }

        /**
         * The result is the Boolean boxed from doInBackground; the list is redrawn only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changedItems = (Boolean) result;
            if (!isCancelled() && changedItems && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
            ;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
