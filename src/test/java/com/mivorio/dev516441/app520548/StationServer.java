/*
 * Runs an HTTP server on localhost that answers each path from a map of bodies and content types,
 * with a 404 for unknown paths. The constructor fills the status page, M3U playlist and track
 * before the server starts, and serve() may replace a body later, since the handler reads the maps
 * on each request. The requested latch records whether any request arrived, and a set gate holds
 * every answer until it is released. close() must be called so the next instance can bind the same
 * port.
 */
package com.mivorio.dev516441.app520548;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The stations' server on this machine (localhost:18734, where their data points): a Shoutcast status page
 * for the live stream, a remote M3U playlist and a remote track
 */
final class StationServer implements AutoCloseable {
    /**
     * Base URL of the remote playlist entries and the track, and the start of shared track links
     * in tests.
     */
    static final String URL = "http://localhost:18734";
    /**
     * Tests expect 12 listeners, 9 unique, a peak of 40 and 128 kbit/s from this page, with
     * "Morning Show, live" as its title.
     */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Morning Show, live</body></html>";

    /**
     * Concurrent maps, because the server's handler thread reads them while the test thread may
     * call serve().
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Count 1 means no request has arrived yet; any request sets it to 0 for good.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    // When set, the server answers only once it is opened
    volatile CountDownLatch gate;
    private final HttpServer server;

    StationServer() throws IOException {
        serve("/7.html", "text/html", STATUS_PAGE);
        serve("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Night live\n" + URL + "/night\n#EXTINF:95,Web track\n" + URL + "/track.wav\n");
        serve("/track.wav", "audio/x-wav", "RIFF-not-really-audio");
        // A backlog of 0 leaves the connection queue size to the system.
        server = HttpServer.create(new InetSocketAddress("localhost", 18734), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the gate, so a test can see that a request arrived while its answer
            // is still held.
            requested.countDown();
            if (gate != null) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = pages.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The exact byte length is sent ahead, so the body is written in one piece and the
                // stream then closed.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    void serve(String path, String contentType, String body) {
        types.put(path, contentType);
        pages.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops at once and frees the port.
        server.stop(0);
    }
}
