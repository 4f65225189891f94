/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a fuller playlist from string-array resources via
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts whose actions and extras use ACTION_PREFIX and EXTRA_PREFIX. The static
 * currentPlaylist carries a playlist from LOAD to a later EXPAND or SAVE, so those actions need
 * one to have been set first. Every status change is stored in shared preferences so the static
 * isLoading, isExpanding and isSaving checks work without a service instance, and CANCEL is
 * intercepted in onStartCommand to stop work in progress.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio134915_PlaylistManager extends IntentService {

    // status misc
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // local broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // playlist loading and expanding misc
    private volatile boolean cancelled;
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; LOAD
     * and EXPAND replace it on success, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can mark the
     * worker thread's current loader or expander cancelled; volatile makes those writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    //
    // Playlist loading and expanding conditions/flags
    //

    static boolean isLoading(ContextWrapper context) {
    	// Reads the persisted status rather than a field, so any component with a ContextWrapper
    	// can ask; EXPANDING counts as loading here.
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		PREF_NAME, Context.MODE_PRIVATE);

    	if(prefs != null) {
    		if(prefs.contains("STATUS"))
    		{
    			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(s);
    		}
    	}

    	return status;
    }
    
    //
    // Status and errors
    //

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The field feeds broadcasts from this instance while the stored copy feeds the static
    	// checks, so both are updated together.
    	saveStatus(PREF_STATUS, status);
    }

    private static final String PREF_NAME = "com.mivorio.dev516441.app520548.Radio134915.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
        		PREF_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(name, status.name());
    			// commit writes synchronously, so a readStatus call after setStatus returns sees
    			// the new value.
    			editor.commit();
    		}
    	}
    }
 
    //
    // Static methods and constants.
    //

    /**
     * Returns the action prefix to be applied to this IntentService's constant values.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /** Prefix to apply to the action constants of this IntentService. */
    private static final String ACTION_PREFIX = 
    	"com.mivorio.dev516441.app520548.Radio134915.PlaylistManager.";

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Creates an intent that triggers loading of a playlist
     * and broadcasts a LOADED message when done.
     * 
     * @param context the current context
     * @param playlistFile the name of the file from which to load the playlist
     * @return the loading intent
     */
    static Intent createLoadIntent(Context context, String playlistFile) {

        // set the action to find a suitable handler
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, 
            context, Radio134915_PlaylistManager.class);

        // add extras
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
        // intent never ends as STALE; intents without this extra fall back to one day.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /* Prefix for the intent extras. */

    private static final String EXTRA_PREFIX = 
    	"com.mivorio.dev516441.app520548.PlaylistManager.extra.";

    //
    // Constructors
    //

    /**
     * Constructor.
     */
    public Radio134915_PlaylistManager() {
        super("Radio134915_PlaylistManager");
    }
    
    //
    // Overridden methods.
    //

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, loader holds the loader created in savePlaylist, so this check keeps a
        // destroy from marking that save cancelled; the expander below is cancelled whatever the
        // status.
        if(status != PlaylistStatus.SAVING) { // do not cancel saving
            if(loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
             if (expander.isPending() || expander.isRunning()) { 
                 expander.cancel(); 
             }
        }
    	super.onDestroy();
    }
 
    @Override
    protected void onHandleIntent(Intent workIntent) {

        if(workIntent == null) {
            return;
        }

        String action = workIntent.getAction();

        // LOAD action
        if ((ACTION_PREFIX+"action.LOAD").equals(action)) {
            // LOADING is set before the name is checked, so a missing name moves straight from
            // LOADING to ERROR_LOADING, and a null name leaves FILENAME out of the error
            // broadcast.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = workIntent.getStringExtra(EXTRA_PREFIX+"FILENAME");
            // defaults to one day
            final long maxAgeMs = workIntent.getLongExtra(
                EXTRA_PREFIX+"MAX_AGE_MILLISECS", 86400000L);
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Runs synchronously on this worker thread and may itself set FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING.
            final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
            // A CANCEL handled meanwhile in onStartCommand sets cancelled and marks the loader, so
            // this check overrides whatever status the load set and drops any playlist it
            // produced.
            if(cancelled || (loader != null && loader.isCancelled()) 
               || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // status is whatever loadPlaylist left, for example STALE when a file two days old is
            // loaded with the one-day default, so receivers can tell why nothing was loaded.
            if(playlist == null) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX+
                    "broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX+"STATUS", status.name());
                intent.putExtra(EXTRA_PREFIX+"FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
            } 
            else { // playlist is loaded
                if(playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX+
                        "broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_PREFIX+"FILENAME", fileName);
                    intent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", 
                        playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        } 
        // EXPAND action
        else if ((ACTION_PREFIX+"action.EXPAND").equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            // Works on whatever the last successful LOAD, EXPAND or setCurrentPlaylist left here.
            final Playlist playlist = currentPlaylist;

            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            final String playlistId = playlist.id;
            
            // Each extra names a string-array resource; the four arrays go to expand in this same
            // order.
            int filesResId = workIntent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            int titlesResId = workIntent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = workIntent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            
            final String fileName = workIntent.getStringExtra(EXTRA_PREFIX+"FILENAME");
            // An empty file name turns saving off; a null name still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ""
                .equals(fileName) ? false
                : workIntent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", false);
            
            final Resources resources;
            
            final Playlist expandedPlaylist;
            
            // Set when a CANCEL arrived before this intent was handled; expandedPlaylist stays
            // null, so the code below sends a second error, CANCELLED_EXPANDING if the expander
            // field still holds a cancelled expander, ERROR_EXPANDING otherwise.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // no filename available
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
            } 
            else if(playlist != null &&  (resources = getResources()) != null) {
                
                // The new expander replaces the field before expand runs, so a CANCEL or onDestroy
                // during expansion reaches this one.
                this.expander = new Playlist.PlaylistExpander(
                    playlist.id, playlist.title);
            
                if(expander != null) {

                    String[] track_fileNames = resources.getStringArray(filesResId);
                    String[] track_names = resources.getStringArray(titlesResId);
                    String[] track_descriptions = resources.getStringArray(descriptionsResId);
                    String[] track_types = resources.getStringArray(trackTypesResId);

                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    expander.author = playlist.author;
                    expander.link = playlist.link;

                    expandedPlaylist = expander.expand(
                        track_fileNames,
                        track_names,
                        track_descriptions,
                        track_types
                        ).build();

                } 
                else { // expander is null
                    expandedPlaylist = null;
                }
            } 
            else { // resources are null
                expandedPlaylist = null;
            }
            
            // Checked even when expand returned a playlist, so a cancel during expansion discards
            // the result.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } 
            else { 
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion; currentPlaylist
                    // switches to the expanded one just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if(expandedPlaylist != null) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_PREFIX+ 
                                         "broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", 
                            expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // Saving follows the EXPANDED broadcast and moves status on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } 
                else { // expandedPlaylist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } 
        // SAVE action
        else if((ACTION_PREFIX+"action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds; a null playlist or missing name ends in
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = workIntent.getStringExtra(EXTRA_PREFIX+"FILENAME");
            savePlaylist(playlist, fileName);
        } 
        // CANCEL action
        else if((ACTION_PREFIX+"action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       if(intent != null) {
           final String action = intent.getAction();
           // Runs on the main thread as the intent arrives, before it is queued, so CANCEL takes
           // effect while an earlier intent is still being handled on the worker thread.
           if((ACTION_PREFIX+"action.CANCEL").equals(action)) {
              // Nothing here resets this flag, so LOAD or EXPAND intents still queued for this
              // instance end as cancelled.
              cancelled = true;
              if(loader != null) {
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if(expander != null) {
                  expander.cancel();
              }
              stopSelf();
           }
       }
       // The CANCEL intent is still queued, and onHandleIntent ignores it.
       return super.onStartCommand(intent, flags, startId);
    }
    
    //
    // Private methods.
    //

    private Playlist loadPlaylist(String fileName, long maxAgeMs) {

        // Stored in the field so a CANCEL or onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if(loader == null) {
            return null;
        }

        Playlist playlist = null;
        // This local shadows the field and is applied only in finally; it stays null on success,
        // where FRESH is set directly, and when the loader reports cancelled or failed, which
        // leaves the status at LOADING.
        PlaylistStatus status = null;
        
        try {

            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            long age = now - loader.timestamp;
            // With maxAgeMs 86400000 and a timestamp 90000000 ms before now, age exceeds the limit
            // and the result is STALE; a timestamp after now gives a negative age and is STALE
            // too, while maxAgeMs of 0 or less skips this check.
            if(maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                status = PlaylistStatus.STALE;
                return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch(FileNotFoundException fnfe) {
            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch(IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        } finally {
            // finally also runs after the STALE branch returns, which is how STALE gets stored.
            if(status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Checked before SAVING is set, so bad input goes straight to ERROR_SAVING.
        if(playlist == null || fileName == null || "".equals(fileName)) {
           setStatus(PlaylistStatus.ERROR_SAVING); 
           broadcastError(fileName, null);
           return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field, so onDestroy's SAVING check protects this save
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Takes the STATUS extra from the status field, so every caller sets the error status first;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
            Radio134915_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR"
            );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an IOException, carrying the name the playlist was
     * saved under.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
            Radio134915_PlaylistManager.ACTION_PREFIX 
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
