/*
 * Drives the audio cache service under Robolectric the way the app does. Each test sends an
 * AudioCache action through one shared ServiceController, runs by hand the IntentService that the
 * cache service started, and then reads the local broadcasts collected by the receiver registered
 * in setUp. A local HttpServer on a free port plays the remote side. It answers by path, so a
 * success, a 404, a non-audio page and a held request can each be produced. Order matters:
 * runNextService takes the next started service and fails on null, so it must only follow an
 * action that started one.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; X is the prefix of every extra
     * key the tests read or write.
     */
    private static final String APP = "com.mivorio.dev516441.app520548.";
    private static final String X = APP + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received in a test, in arrival order; received and states scan it, and the
     * refused-download test clears it between URLs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * requested opens when the server gets a /held request; release lets that request be answered,
     * and the handler waits at most five seconds for it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Created by the first start and reused, so later actions reach the same service instance; set
     * back to null to get a fresh instance.
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // Every test sees external storage reported as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // /missing*: 404; *.html: a web page; /held*: answered once the test lets it; else a short audio file
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A held request first signals requested, then blocks this server thread until release
            // opens or five seconds pass, so a test can act while a download is in flight.
            if (path.startsWith("/held")) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Every path gets a body, even a 404; only the status and content type differ, e.g.
            // /page.html gets 200 with text/html and /missing.mp3 gets 404 with audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : "ID3 audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // Listens for the downloader's CANCELLED broadcast plus six AudioCache broadcasts; any
        // other action is never recorded.
        IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts sent with sendBroadcast are delivered from the main looper, which is
        // why start and runNextService idle it before returning.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Sends the cache service an AudioCache action, as the app does. */
    private AudioCacheService start(String action, String extra, String value) {
        // The intent names the service class explicitly and carries a single string extra, e.g.
        // action DOWNLOAD with FROM_URI set to the track URL.
        Intent intent = new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value);
        // Only the first call runs onCreate, with this intent; later calls just deliver another
        // start command to the same instance.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling here delivers whatever the service broadcast, so callers can assert right after
        // start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the next IntentService the app started and delivers its broadcasts. */
    private Intent runNextService() {
        // Takes the oldest start request still queued with the shadow application; asSubclass
        // throws if it names a service that is no IntentService.
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // The IntentService handles the intent synchronously on the test thread and is
            // destroyed; the returned intent lets tests read extras such as TO_PATH.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /**
     * Returns the last broadcast with the given action, not the first, and fails the test with the
     * action as message when none arrived.
     */
    private Intent received(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(APP + "AudioCache.broadcast." + action) ? intent : found;
        }
        assertNotNull(action, found);
        return found;
    }

    /**
     * The cancel test polls this count as its wait condition, since the second CANCELLED comes
     * from another thread.
     */
    private int downloaderCancels() {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += intent.getAction().equals(APP + "FileDownloader.broadcast.CANCELLED") ? 1 : 0;
        }
        return count;
    }

    /**
     * Collapses the STATUS extras of the broadcasts about one URL into their changes: a state
     * equal to the one before is dropped, so QUEUED, QUEUED, DOWNLOADING becomes QUEUED,
     * DOWNLOADING; broadcasts naming another FILE are skipped.
     */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(X + "STATUS");
            if (url.equals(intent.getStringExtra(X + "FILE")) && !state.equals(states.isEmpty() ? null : states.get(states.size() - 1))) {
                states.add(state);
            }
        }
        return states;
    }

    @Test
    public void downloadsIntoTheCacheFolderThenAnswersFromTheCache() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", url);
        runNextService();

        // The DOWNLOADED broadcast names the target path; the file must sit directly in the
        // service's cache directory and hold exactly the body the server sent.
        File file = new File(received("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertTrue(service.getItem(url).cached);

        // A second request for the same URL is answered from the cache: ALREADY_IN_CACHE with the
        // same path, no new service started, and foreground ended.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedDownloadEndsInErrorAndLeavesNoFile() {
        // A 404 and a 200 page with text/html content must both end in ERROR; clearing broadcasts
        // first keeps received from finding the previous URL's.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            broadcasts.clear();
            AudioCacheService service = start("DOWNLOAD", "FROM_URI", url);
            // The request's TO_PATH names where the file would have gone; nothing may be left
            // there.
            Intent request = runNextService();

            assertNotNull(received("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(new File(request.getStringExtra(X + "TO_PATH")).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileAndClearsItsFlag() {
        // AsyncTasks now run inline on the calling thread, so any background work the DELETE
        // action starts is finished, and its results posted, before start idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = url("/delete-me.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        File file = new File(runNextService().getStringExtra(X + "TO_PATH"));
        assertTrue(file.exists());

        AudioCacheService service = start("DELETE", "FROM_URI", url);

        assertEquals(file.getPath(), received("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).cached);
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceInstance() {
        // START with an empty FILENAME only creates the service; entries are then set directly
        // through its methods.
        AudioCacheService first = start("START", "FILENAME", "");
        // Progress 42, PAUSED and the cached flag are the values that must come back after
        // loading; the live URL checks a second entry with only a state.
        first.updateItem("http://radio/a.mp3", 42, CacheItem.CacheState.PAUSED);
        first.setItemFlag("http://radio/a.mp3", true);
        first.setItemState("http://radio/live", CacheItem.CacheState.STOPPED);
        // SAVE_CACHE starts an IntentService that writes the file; SAVED carries back the
        // filename.
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runNextService();
        assertEquals("test_cache.dat", received("SAVED").getStringExtra(X + "FILENAME"));
        // Destroying and nulling the controller makes the next start build a new service instance.
        controller.destroy();
        controller = null;
        AudioCacheService.registerCache("test_cache.dat", null); // a new process remembers nothing

        // The new instance loads the file through its own IntentService; setCurrentFile is then
        // called with the same name before the entries are read.
        AudioCacheService second = start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNextService();
        second.setCurrentFile("test_cache.dat");

        CacheItem track = second.getItem("http://radio/a.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, track.state);
        assertEquals(42, track.progress);
        assertTrue(track.cached);
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem("http://radio/live").state);
    }

    @Test
    public void entriesMadeBeforeACacheFileIsSelectedAreCarriedIntoIt() {
        // An entry set before any cache file is named must still be there after naming a file that
        // does not exist yet.
        AudioCacheService service = start("START", "FILENAME", "");
        service.setItemState("http://radio/b.mp3", CacheItem.CacheState.PLAYING);
        service.setCurrentFile("fresh_cache.dat");
        runNextService(); // the loader finds no such file

        assertEquals(CacheItem.CacheState.PLAYING, service.getItem("http://radio/b.mp3").state);
    }

    @Test
    public void cancellingAQueuedDownloadEndsCancelledWithNoFile() throws Exception {
        String url = url("/held.mp3");
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", url);
        // Only the intent is taken from the queue here; the controller below delivers it.
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader's own thread takes the job, as on a device
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Once the server has the request the download is in flight, yet the cache entry still
        // reads QUEUED.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);

        // Cancelling starts the downloader again; that request is delivered as start id 2, after
        // which the downloader must have stopped itself.
        service.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing the held request lets the downloader's thread finish and send its second
        // CANCELLED.
        release.countDown();
        // The downloader says CANCELLED on the request, then again when its thread has let the job go
        for (int i = 0; i < 500 && downloaderCancels() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // DOWNLOADING shows the job had started before the cancel, and no partial file may remain
        // at TO_PATH.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(url));
        assertFalse(new File(request.getStringExtra(X + "TO_PATH")).exists());
    }
}
