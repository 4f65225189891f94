/*
 * Holds a Shoutcast stream's status as parsed from its plain status page. parse strips tags,
 * splits the text into up to seven fields and reads six integers and an optional song title.
 * empty() gives a zero-valued instance for when no status is known.
 */
package com.mivorio.dev516441.app520548;

/**
 * A live stream's Shoutcast status: whether it is on the air, its listeners, bitrate and current song
 */
public class TrackMetadata {

    /**
     * One shared instance, so every call to empty() returns the same object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a Shoutcast /7.html page:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     */
    static TrackMetadata parse(String html) {
        // The limit of 7 keeps any commas in the song title inside the last field; for example,
        // "<body>3,1,10,100,5,128,Artist, Song</body>" gives 3,1,10,100,5,128 and "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            // This is the same exception type that parseInt throws for a non-numeric field.
            throw new NumberFormatException("Not a Shoutcast status page");
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        // A page with only six fields has no title, which stays empty rather than null.
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
