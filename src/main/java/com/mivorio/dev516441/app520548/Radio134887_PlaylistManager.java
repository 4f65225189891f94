/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action,
 * and every step records a PlaylistStatus both in the status field and in private shared
 * preferences, where the static isLoading, isSaving and isExpanding helpers read it back. A load
 * that succeeds, or an expand, replaces the static currentPlaylist, which later expand and save
 * requests use as their input. A cancel intent is caught in onStartCommand on the main thread and
 * reaches the worker through volatile fields.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio134887_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.";

    /**
     * These extra keys appear both on request intents sent to this service and on the broadcasts
     * it sends back.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    public static final String BROADCASTPLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCASTPLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCASTPLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCASTPLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCASTERROR = ACTION_PREFIX+"broadcast.ERROR";

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    /**
     * Handled in onStartCommand, not onHandleIntent, so it takes effect while an earlier request
     * is still running.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Written on the worker thread and read or changed from onStartCommand and onDestroy on the
     * main thread, hence volatile. savePlaylist also puts a saving loader here, replacing any
     * loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so every later request handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134887.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance. EXPAND and SAVE read it, and LOAD and EXPAND
     * replace it when they succeed.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; the broadcasts and onDestroy read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio134887_PlaylistManager() {
        super("Radio134887_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name matches
     * no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,context,Radio134887_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while saving, so a save in progress is not marked cancelled when
        // the service goes away.
        if(status!= PlaylistStatus.SAVING) {
            if(loader !=null && (loader.isPending() || loader.isRunning())) {
                cancelLoader();
            }
        }
        if(expander !=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit defaults to one day (86,400,000 ms); zero or less
                // means no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if(filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // Cancellation wins over any result, even a playlist that loaded fine. The
                    // expander check covers one left over from an earlier expand in this instance.
                    if(cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename,null);
                        return;
                    }
                    if(playlist!=null) {
                        sendLoadedBroadcast(playlist,filename);
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader failed without throwing.
                        sendNotLoadedBroadcast(filename);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already published by a load or by
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist=null;
                String playlistId=null;
                if(playlist!=null) {
                    playlistId=playlist.id;
                    // Ids default to 0; getStringArray throws Resources.NotFoundException for an
                    // unknown id, so a caller must supply all four arrays.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off. A null name is passed on, and
                    // savePlaylist then reports ERROR_SAVING.
                    if("".equals(saveFileName)) {
                        saveAfterExpanding=false;
                    }
                    // A cancel that arrived before this request started stops the expand before
                    // any resources are read.
                    if(cancelled) {
                        expandedPlaylist=null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,playlist.id);
                    } else if(playlist!=null) {
                        Resources resources = getResources();
                        if(resources!=null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
                            if(expander !=null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.baseUrl = playlist.baseUrl;
                                expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
                            } else {
                                expandedPlaylist=null;
                            }
                        }
                    }
                    // A cancel during expand() returns here, before EXPANDED is set, before
                    // currentPlaylist changes and before any save.
                    if(expander !=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,playlist.id);
                        return;
                    }
                    // The expanded-playlist broadcast also makes the expanded playlist the new
                    // currentPlaylist, so the save just after it and any later SAVE use it.
                    if(expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist!=null) {
                            sendExpandedBroadcast(expandedPlaylist);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the cancel reaches work already running on the worker
        // thread. The volatile fields make the change visible there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled=true;
            if(loader!=null) {
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander!=null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, but onHandleIntent has
            // no branch for ACTION_CANCEL, so it does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist,String saveFileName) {
        Playlist result=playlist;
        // Both a playlist and a non-empty file name are required; otherwise the code falls through
        // to ERROR_SAVING.
        if(result!=null && saveFileName!=null & !"".equals(saveFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set just before this line keeps onDestroy and cancelLoader from
            // cancelling this loader.
            loader = new Playlist.PlaylistLoader(result);
            if(loader==null) {
                return;
            }
            try {
                loader.save(this, saveFileName);
                // On success it returns early, so the error path below only runs after an
                // IOException or when the inputs were missing.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(saveFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The error broadcast carries saveFileName, which may be null, and then has no filename
        // extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(saveFileName,null);
    }

    /**
     * Update status and write it to the shared preferences
     * @param newStatus New status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        persistStatus(STATUS,status);
    }

    private void persistStatus(String key,PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,android.content.Context.MODE_PRIVATE);
        if(settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor!=null){
                editor.putString(key,value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next broadcast is sent.
                editor.commit();
            }
        }
    }

    private void cancelLoader() {
        // Same SAVING guard as onDestroy; a loader in the middle of a save is never flagged as
        // cancelled here.
        if(status!=PlaylistStatus.SAVING) {
            if(loader !=null) {
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    }

    private void sendLoadedBroadcast(Playlist playlist,String filename) {
        if(playlist!=null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCASTPLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The LOADED broadcast publishes the playlist too, so receivers can fetch it with
            // getCurrentPlaylist when they get the broadcast.
            currentPlaylist=playlist;
            broadcast.putExtra(EXTRA_FILENAME,filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if(playlist!=null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCASTPLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCASTPLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why there is no playlist, for example STALE or NOT_FOUND.
        broadcast.putExtra(EXTRA_STATUS,status.name());
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String saveFileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCASTPLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,saveFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either identifier may be null and is then left out, so receivers must check each extra
     * before they use it.
     */
    private void sendErrorBroadcast(String filename,String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCASTERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if(filename!=null) {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if(playlistId!=null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename,long maxAge) {
        Playlist playlist=null;
        // Replaces any earlier loader, so a later cancel or onDestroy acts on this load.
        loader = new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                // The time is taken before load runs, so slow file reading does not make a
                // playlist look older than it is.
                long now=System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, so the playlist is STALE. A timestamp in the future gives a
                    // negative age, which is also treated as stale.
                    long age = now-loader.timestamp;
                    if(maxAge<=0 || (age>=0 && age<=maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; a stale one leaves the
                        // method with null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
