/*
 * Sends Radio134872's playlist manager LOAD, EXPAND, SAVE and CANCEL intents and checks the
 * broadcasts it returns and the playlist it holds. Most intents go through send, which clears
 * broadcasts and handles one intent synchronously as an IntentService, so assertBroadcast looks at
 * the first broadcast that intent caused. A StationServer serves the remote playlist, the current
 * playlist is static on the manager class, and the saved file lives in the app's files directory.
 * cancelStopsAnExpansion instead starts the manager as a service so its worker thread runs the
 * expansion while the test sends CANCEL.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A station's playlist manager, sent the intents its station sends (Radio134872 holds a remote playlist)
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.mivorio.dev516441.app520548.Radio134872.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev516441.app520548.Radio134872.PlaylistManager.broadcast.";
    /**
     * Unlike ACTION and BROADCAST, the extra prefix is not tied to one station.
     */
    private static final String EXTRA = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";
    private static final String FILENAME = "Radio134872_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = new StationServer();
        // Records only the five broadcasts the tests check.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loadTellsAFreshSavedPlaylistFromAStaleMissingOrUnreadableOne() throws Exception {
        // 86400000 ms is one day; with no saved file yet the load reports NOT_FOUND.
        send(load(86400000L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // The expansion saves the file, so the next load finds it fresh and holds three entries.
        send(expand());
        send(load(86400000L));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(3, Radio134872_PlaylistManager.getCurrentPlaylist().size());

        // After 20 ms the same file is older than a 1 ms limit and reads as STALE.
        Thread.sleep(20);
        send(load(1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");

        // An unreadable file is a loading error, so the station loads again when it next opens
        java.nio.file.Files.write(app.getFileStreamPath(FILENAME).toPath(), "{".getBytes("UTF-8"));
        send(load(86400000L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // The manager must not still report itself loading after the error.
        assertFalse(Radio134872_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandSplicesInTheRemotePlaylistAndSavesIt() {
        send(expand());

        // Expansion is reported first, then the save that SAVE_AFTER_EXPANDING asks for.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist playlist = Radio134872_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.dev516441.app520548.Radio134872", playlist.id);
        assertEquals(3, playlist.size());
        // Three entries after splicing: "Live", the /night live stream from the remote list, and
        // "Web track".
        assertEquals("Live", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals(StationServer.URL + "/night", playlist.getItem(1).uri);
        assertEquals("Web track", playlist.getItem(2).title);
        assertTrue(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void anUnreadableRemotePlaylistIsAnExpansionError() {
        // With /playlist.m3u gone the remote list cannot be read, and no file may be saved.
        server.pages.remove("/playlist.m3u");

        send(expand());

        assertBroadcast("ERROR", "ERROR_EXPANDING");
        assertTrue(!app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        send(expand());
        // Deleting the file the expansion wrote makes SAVE write it anew.
        app.getFileStreamPath(FILENAME).delete();
        broadcasts.clear();

        Intent save = new Intent(ACTION + "SAVE", null, app, Radio134872_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        send(save);

        assertBroadcast("PLAYLIST_SAVED", null);
        // The saved file loads back with all three entries.
        send(load(86400000L));
        assertEquals(3, Radio134872_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // server.requested is awaited before CANCEL is sent and the gate is counted down only
        // after it, so the cancel arrives while the expansion waits on the server.
        server.gate = new CountDownLatch(1);
        Radio134872_PlaylistManager manager = Robolectric.buildService(Radio134872_PlaylistManager.class).create().get();
        // onStartCommand on an IntentService queues the intent for its worker thread and returns,
        // leaving the test thread free; start ids are 1 and 2.
        manager.onStartCommand(expand(), 0, 1);
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));

        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Radio134872_PlaylistManager.class), 0, 2);
        server.gate.countDown();
        // Polls about five seconds, idling the main looper so the worker thread's broadcast is
        // delivered.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void loadWithoutAFilenameIsAnError() {
        // Without a FILENAME extra, LOAD is answered with ERROR, status ERROR_LOADING and no
        // filename.
        send(new Intent(ACTION + "LOAD", null, app, Radio134872_PlaylistManager.class));

        assertBroadcast("ERROR", "ERROR_LOADING");
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * maxAge is in milliseconds; a saved file older than it is reported STALE.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Radio134872_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    // As the station does before it asks for an expansion: the playlist without tracks goes to the manager
    private Intent expand() {
        // The playlist has the AUTOMATIC source and the station id but no tracks; the
        // resource-array ids below tell the manager where the tracks come from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = "com.mivorio.dev516441.app520548.Radio134872";
        Radio134872_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Radio134872_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio134872_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio134872_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio134872_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio134872_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // This flag is why every expand also writes FILENAME and broadcasts PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void send(Intent intent) {
        broadcasts.clear();
        // onHandleIntent runs on the test thread; idling then delivers the local broadcasts.
        Robolectric.buildIntentService(Radio134872_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(String name, String status) {
        // Only the first broadcast is checked, and its STATUS only when a status is given.
        assertEquals(BROADCAST + name, broadcasts.get(0).getAction());
        if (status != null) {
            assertEquals(status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
