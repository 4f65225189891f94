/*
 * Reads a track's tags off the main thread. doInBackground opens the first parameter with
 * MediaMetadataRetriever and builds a TrackInfo from it. onPostExecute then hands the result,
 * which may be null, to the listener given at construction.
 */
package com.mivorio.dev516441.app520548;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL (or a local path)
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URIs use the overload that takes a header map, here an empty one;
            // anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, and the IOException that release declares
            // is caught here.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
