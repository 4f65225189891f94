/*
 * Runs MetadataTask twice against a StationServer, first while /7.html serves a plain HTML page,
 * then with that page removed. Both callbacks append to results: onError adds the URL and the
 * code, onMetadataLoaded the metadata, and fetch waits for three new entries.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a live stream's status page fails: the stations remember the stream for codes -1 and -3 only
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final List<Object> results = new ArrayList<>();

    @Test
    public void aPageThatIsNoStatusPageIsMinusThreeAndAnHttpErrorItsStatusThenEmptyMetadata() throws Exception {
        AppHost host = new AppHost();
        try (StationServer server = new StationServer()) {
            server.serve("/7.html", "text/html", "<html><body>Not here</body></html>");
            fetch(host);
            server.pages.remove("/7.html");
            fetch(host);
        }
        // Entries 0 to 2 come from the first run and 3 to 5 from the second, each as URL, code,
        // metadata.
        assertEquals(StationServer.URL + "/live", results.get(0));
        assertEquals(-3, results.get(1));
        assertSame(TrackMetadata.empty(), results.get(2));
        assertEquals(404, results.get(4));
        assertSame(TrackMetadata.empty(), results.get(5));
    }

    private void fetch(AppHost host) {
        // Each run must add exactly three entries; runUntil waits for that or fails after ten
        // seconds.
        int expected = results.size() + 3;
        new MetadataTask(new MetadataTask.LoadListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url);
                results.add(code);
            }
        }).execute(StationServer.URL + "/live");
        host.runUntil(() -> results.size() == expected);
    }
}
