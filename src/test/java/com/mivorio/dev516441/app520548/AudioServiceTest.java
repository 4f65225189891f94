/*
 * Exercises the audio service through AppHost, which binds and starts services as Android would
 * and gives every data source 60 seconds of media. One test lets tracks play out on the idled main
 * looper through a station screen. The other sends a PLAY intent for a playlist the service does
 * not hold, carrying a PendingIntent that loads it from its manager's saved file.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio service as the stations and the playlist managers drive it
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev516441.app520548.";

    @Test
    public void aFinishedTrackGivesWayToTheNextAndTheLastOneStops() {
        AppHost host = new AppHost();
        StationScreen station = StationScreen.open(host, "Radio 134887");

        // Idling past 60 seconds, the length AppHost gives every source, lets the first track end;
        // the title then reads "Live", so playback moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Live", station.text(R.id.track_title));

        // Playing row 2 to its end must leave the service Stopped rather than moving to another
        // track.
        station.tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceLacksLoadsItThroughItsManagerFirst() {
        AppHost host = new AppHost();
        // The playlist is built from the Radio134887 resource arrays and saved through the
        // manager's SAVE action, so the file the load intent names exists before PLAY is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.folder = "Radio134887/radio_playlist_17";
        builder.id = Radio134887.class.getName();
        Radio134887_PlaylistManager.setCurrentPlaylist(builder.fromResources(host.app, R.array.Radio134887_track_files,
                R.array.Radio134887_track_titles, R.array.Radio134887_track_descriptions, R.array.Radio134887_track_types).build());
        Intent save = new Intent(PREFIX + "Radio134887.PlaylistManager.action.SAVE", null, host.app, Radio134887_PlaylistManager.class);
        save.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Radio134887_playlist.json");
        host.app.startService(save);
        host.run();

        // What a station's "play from cache" hands the cache service, which sends it once the track is downloaded
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        // Track index 2 and title "Web track" must end up current, and PLAYLIST_ID names the
        // playlist the service has to fetch first.
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", Radio134887.class.getName());
        play.putExtra(PREFIX + "extra.TITLE", "Web track");
        // PendingIntent.getService wraps the manager's load intent for the saved file, with
        // request code 1 and no flags.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Radio134887_PlaylistManager.createLoadIntent(host.app, "Radio134887_playlist.json"), 0));
        // host.run keeps handing out started services until none remain, so PLAY and any service
        // started along the way are handled before the asserts.
        host.app.startService(play);
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Web track", host.audioService().getCurrentItem().title);
        assertEquals(Radio134887.class.getName(), host.audioService().getPlaylist().id);
    }
}
