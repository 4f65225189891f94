/*
 * Runs one instance per station activity found in the manifest, excluding Radio134887. Each test
 * opens the station through its launcher title and builds its expected rows from the station's
 * resource arrays. A "playlist" entry stands for the two entries of the server's default M3U. The
 * tests then play a track and read a live status, cycle the shuffle and repeat indicators, and
 * reopen the station to check the playing track is kept.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Every station in the manifest (Radio134887 has tests of its own), opened from the launcher: it lists its
 * tracks (a remote playlist expanded by its manager), plays one and shows its live stream's status
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    private final String station;
    private AppHost host;
    private StationServer server;

    public StationsTest(String station) {
        this.station = station;
    }

    /**
     * {0} names each run after its station class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        List<Object[]> stations = new ArrayList<>();
        // Matches activities whose name is a dot and then Radio with six digits, read from the
        // manifest source relative to the working directory.
        Matcher m = Pattern.compile("android:name=\"\\.(Radio\\d{6})\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        while (m.find()) {
            if (!m.group(1).equals("Radio134887")) {
                stations.add(new Object[]{m.group(1)});
            }
        }
        return stations;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new StationServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void opensListsItsTracksPlaysOneAndShowsItsStreamsStatus() {
        Resources resources = host.app.getResources();
        // Titles and types are parallel arrays named after the station's class, read through
        // identifiers built at run time.
        String[] titles = resources.getStringArray(resources.getIdentifier(station + "_track_titles", "array", host.app.getPackageName()));
        String[] types = resources.getStringArray(resources.getIdentifier(station + "_track_types", "array", host.app.getPackageName()));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Example: types {"file", "playlist"} with titles {"Live", "Remote"} give "Live",
            // "Night live", "Web track".
            expected.addAll(types[i].equals("playlist") ? Arrays.asList("Night live", "Web track") : Arrays.asList(titles[i]));
        }

        StationScreen screen = StationScreen.open(host, resources.getString(
                resources.getIdentifier(station + "_activity_title", "string", host.app.getPackageName())));
        // Checks that the launcher title led to the activity named in the manifest.
        assertEquals(station, screen.activity.getClass().getSimpleName());
        assertEquals(expected, screen.rowTitles());

        screen.tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals(expected.get(0), screen.text(R.id.track_title));

        // The row titled "Live" is the one whose status the server's page describes.
        screen.pickFromRowMenu(expected.indexOf("Live"), 6);
        String info = screen.trackInfo();
        // Only the start of the status is checked: title, a blank line, the page's title and
        // listener counts.
        assertTrue(info, info.startsWith("Live\n\nMorning Show, live|On the air\nListeners: 12 (9 unique)\n"));
    }

    @Test
    public void theShuffleAndRepeatIndicatorsCycleThroughTheirModes() {
        StationScreen screen = StationScreen.open(host, title());
        assertEquals(StationScreen.CYCLED_MODES, screen.toastsOfTapping(StationScreen.MODE_INDICATORS));
    }

    @Test
    public void openedAgainFromTheLauncherItKeepsPlayingTheTrackThatPlays() {
        StationScreen screen = StationScreen.open(host, title());
        // The last row is used, so the track differs from the first one the station might start on
        // its own.
        screen.tapRow(screen.rows().size() - 1);
        String playing = screen.text(R.id.track_title);
        // Pausing, stopping and destroying stands for the listener leaving; the reopened activity
        // must then learn the track from the service.
        screen.controller.pause().stop().destroy();

        StationScreen again = StationScreen.open(host, title());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals(playing, again.text(R.id.track_title));
    }

    /**
     * The station's launcher title, as the string resource station_activity_title.
     */
    private String title() {
        Resources resources = host.app.getResources();
        return resources.getString(resources.getIdentifier(station + "_activity_title", "string", host.app.getPackageName()));
    }
}
