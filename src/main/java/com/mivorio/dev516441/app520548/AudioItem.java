/*
 * Immutable, parcelable playlist track, classified by the shape of its URI and compared by URI
 * alone.
 */
package com.mivorio.dev516441.app520548;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a path relative to the playlist's folder), a URL or a live stream
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance serves every empty() call; all its fields are final, so callers cannot
     * alter it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, null, null, null);
    }

    /**
     * The public constructor delegates here with artist, album and year left null.
     */
    AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Titles and types are ignored, and an item with a null uri matches nothing, not even
        // itself.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its enum name, so it must not be null, and CREATOR must read these
        // seven values in exactly this order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
