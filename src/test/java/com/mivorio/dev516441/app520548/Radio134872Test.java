/*
 * Opens Radio 134872 from the launcher and records the local broadcasts its playlist manager
 * sends, stripped of their shared action prefix. The test checks the row titles after the first
 * expansion. It then swaps the server's M3U body, picks refresh from the options menu, and expects
 * exactly one new expansion whose entries replace the old remote ones.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The station whose playlist holds a remote M3U list: its manager expands it when the station opens, and
 * again when the listener refreshes it from the options menu (a path StationsTest does not take)
 */
@RunWith(RobolectricTestRunner.class)
public class Radio134872Test {
    /**
     * Prefix shared by every action the manager broadcasts; the receiver removes it so assertions
     * compare only the last word.
     */
    private static final String BROADCAST = "com.mivorio.dev516441.app520548.Radio134872.PlaylistManager.broadcast.";

    private AppHost host;
    private StationServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new StationServer();
        IntentFilter filter = new IntentFilter();
        // The four manager outcomes; any other broadcast is ignored and never reaches the list.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An IntentFilter rejects any intent that carries a category it lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's server can bind the same fixed port.
        server.close();
    }

    @Test
    public void refreshFromTheOptionsMenuExpandsTheRemotePlaylistAgain() {
        StationScreen station = StationScreen.open(host, "Radio 134872");
        // No saved playlist yet: the manager's LOAD finds none, so the station has it expanded
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        // "Live" is the station's own track, and the two entries after it come from the server's
        // default playlist.m3u.
        assertEquals(Arrays.asList("Live", "Night live", "Web track"), station.rowTitles());
        assertNotNull(shadowOf(station.activity).getOptionsMenu().findItem(R.id.refresh));

        server.serve("/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Late live\n" + StationServer.URL + "/late\n#EXTINF:120,New track\n" + StationServer.URL + "/new.wav\n");
        // Cleared so the assertion below sees only what the refresh sends.
        broadcasts.clear();
        station.pickOption(R.id.refresh);

        // A refresh expands again without a LOAD step, so no PLAYLIST_NOT_LOADED broadcast is
        // expected this time.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
        // "Night live" and "Web track" are gone, so the expanded entries replace the old ones
        // rather than being added to them.
        assertEquals(Arrays.asList("Live", "Late live", "New track"), station.rowTitles());
    }
}
