/*
 * Holds the artist, album and year read from a MediaMetadataRetriever that already has its data
 * source set.
 */
package com.mivorio.dev516441.app520548;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /**
     * extractMetadata returns null for a key the file lacks, so any of the three fields may be
     * null.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
