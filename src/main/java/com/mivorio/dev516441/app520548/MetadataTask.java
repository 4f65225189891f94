package com.mivorio.dev516441.app520548;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (/7.html on the stream's server). A failure is reported with
 * the stream's URL and a code (-1: the page could not be read, -3: it is not a status page, else the HTTP
 * status), then empty metadata is delivered.
 */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata> {

    public interface LoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast serves the audio instead of the page to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return TrackMetadata.parse(out.toString("UTF-8"));
        } catch (NumberFormatException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }
}
