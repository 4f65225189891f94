package com.mivorio.dev516441.app520548;

/**
 * The kind of a playlist entry, named in a station's track_types array: an audio file (an asset or a URL),
 * a live stream, or a remote playlist that is expanded into its entries
 */
public enum TrackType {
    FILE,
    STREAM,
    PLAYLIST;

    static TrackType parse(String name) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return FILE;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isExpandable() {
        return this == PLAYLIST;
    }
}
