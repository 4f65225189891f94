package com.mivorio.dev516441.app520548;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for {@link FileDownloader}.
 */
public final class HttpUtils {
    private static final int MAX_REDIRECTS = 5;

    /** Told about a transfer's size and progress; onProgress returning true stops it. */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getBufferSize();

        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens url with the given Accept header (when not null) and extra request headers (may be null),
     * following redirects (http and https both ways); throws for an HTTP status of 400 or more.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection opened = target.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + target);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                connection.disconnect();
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                target = new URL(target, location);
            } else if (code >= 400) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + target);
            } else {
                return connection;
            }
        }
    }

    /** True when the answer's Content-Type (parameters aside) is one of mimeTypes, or matches a "type/*" one. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null || mimeTypes == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            String unacceptable = mimeType != null ? mimeType.trim().toLowerCase(Locale.US) : "";
            if (unacceptable.equals(type) || unacceptable.endsWith("/*")
                    && type.startsWith(unacceptable.substring(0, unacceptable.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the answer's body into file, telling listener as it goes. The file is deleted if the
     * transfer fails or listener stops it.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[8192];
            long transferred = 0;
            long reported = 0;
            boolean stopped = false;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                transferred += count;
                if (transferred - reported >= listener.getBufferSize()) {
                    reported = transferred;
                    stopped = listener.onProgress(transferred);
                }
            }
            complete = !stopped && !listener.onProgress(transferred);
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
