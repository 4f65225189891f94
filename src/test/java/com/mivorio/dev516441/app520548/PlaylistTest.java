/*
 * Checks the Playlist rules through small playlists built by PlaylistExpander, one track per
 * expand call. It covers how advance and previous move the current index under each repeat and
 * shuffle mode, how out-of-range indexes and null arguments are handled, and a save and load round
 * trip through an app file. It also covers a truncated file and which station's resource arrays
 * count as expandable.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the stations and the audio service move through a playlist by, and its file
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of the given number of tracks, t0.wav to tN.wav titled "Track 0" onward,
     * each with an empty description and type "file"; zero tracks gives an empty playlist.
     */
    private Playlist playlist(int tracks) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("station", "Station");
        for (int i = 0; i < tracks; i++) {
            builder.expand(new String[]{"t" + i + ".wav"}, new String[]{"Track " + i}, new String[]{""}, new String[]{"file"});
        }
        return builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // With the default repeat mode, finishing the last track of three moves past the end, so
        // the index becomes -1 and nothing is selected.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A manual skip from the last track wraps to the first instead of ending.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a completed track where it is (index 0 stays 0), but a manual skip still
        // moves on (0 to 1).
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to 0, and previous from 0 wraps back to the last
        // index, 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = playlist(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // With two tracks, shuffle has only one other track to go to, so the index must alternate
        // 1, 0, 1, and so on for ten advances.
        for (int i = 1; i <= 10; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            assertEquals(i % 2, playlist.getCurrentIndex());
        }
    }

    @Test
    public void indexesOutsideThePlaylistSelectNothing() {
        Playlist playlist = playlist(2);
        // Index 5 in a two-track playlist is out of range, and the test expects it to clear the
        // selection to -1 rather than keep it.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getItem(-1));
        assertFalse(playlist.isCurrentIndex(-1));
        assertFalse(playlist.matches(null));
        // Two playlists are expected to match even when the second is empty, while null never
        // matches.
        assertTrue(playlist.matches(playlist(0)));
    }

    @Test
    public void aSavedPlaylistIsReadBackWithItsStateAndDescriptions() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("station", "Station");
        builder.artist = "The Band";
        builder.lastModified = 42L;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.expand(new String[]{"a.wav", "http://localhost/live"}, new String[]{"A", "Live"},
                new String[]{"", "On air"}, new String[]{"file", "stream"}).build();
        playlist.setCurrentIndex(1);
        // Saves with index 1 selected, so the load must restore the selection as well as the
        // artist, timestamp, repeat mode and each item's type and description.
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist read = loader.createPlaylist(app);

        assertEquals("The Band", read.artist);
        assertEquals(42L, read.lastModified);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.getCurrentItem().type.isLiveStream());
        assertEquals("On air", read.getCurrentItem().description);
    }

    @Test
    public void aDamagedFileFailsToLoad() throws Exception {
        try (FileOutputStream out = app.openFileOutput("p.json", 0)) {
            // Writes a JSON object cut off after its first key, so parsing must fail.
            out.write("{\"timestamp\":".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "p.json");
            fail();
        } catch (IOException expected) {
            // A failed load must both throw IOException and leave hasFailed() true for the caller
            // to check.
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void onlyAStationWithARemotePlaylistIsExpandable() {
        // Radio134872's track arrays hold a remote playlist entry, while Radio134887's do not, so
        // only the first is expected to be expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Radio134872_track_types, R.array.Radio134872_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio134887_track_types, R.array.Radio134887_track_files));
    }
}
