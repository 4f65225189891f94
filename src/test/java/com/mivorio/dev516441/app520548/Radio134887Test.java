/*
 * Drives Radio 134887 through StationScreen against a fresh StationServer per test. It checks
 * launcher navigation and the Up action, and the play, pause, stop and track moves through
 * AudioService. It also checks the notification's return intent, shuffle and repeat kept across
 * reopening, and the track-info dialog for an asset and for a live stream whose status page is
 * reachable or not. Sharing a row and sharing what plays are covered as well.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The first station, as the app joins it: opened from the launcher, playing through the audio service
 */
@RunWith(RobolectricTestRunner.class)
public class Radio134887Test {
    private AppHost host;
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new StationServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theLauncherListsTheStationsOpensOneAndUpLeadsBack() {
        StationScreen launcher = StationScreen.launcher(host);
        // The launcher is a ListActivity, so its adapter count shows that at least one station is
        // listed.
        assertTrue(((android.app.ListActivity) launcher.activity).getListAdapter().getCount() > 0);

        StationScreen station = StationScreen.open(host, "Radio 134887");
        assertEquals(Radio134887.class, station.activity.getClass());
        assertEquals(Arrays.asList("Clip", "Live", "Web track"), station.rowTitles());

        // android.R.id.home is the Up action; it must start the station list and finish the
        // station.
        station.pickOption(android.R.id.home);
        Intent up = shadowOf(station.activity).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(station.activity.isFinishing());
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() {
        StationScreen station = StationScreen.open(host, "Radio 134887");
        AudioService service = host.audioService();
        // A station opened from the launcher starts playing its first track
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Clip", station.text(R.id.track_title));
        assertEquals(View.VISIBLE, station.activity.findViewById(R.id.pause).getVisibility());

        // Idling the main looper for three seconds lets the position display advance; either 0:02
        // or 0:03 is accepted, because the exact tick is not fixed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(station.text(R.id.time_current).matches("0:0[23]"));

        station.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, station.activity.findViewById(R.id.play).getVisibility());
        // Half a second into a pause the current time is expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, station.activity.findViewById(R.id.time_current).getVisibility());

        // Next moves from Clip to Live and previous returns to Clip, so the row order Clip, Live,
        // Web track is also the play order.
        station.click(R.id.next);
        assertEquals("Live", station.text(R.id.track_title));
        station.click(R.id.prev);
        assertEquals("Clip", station.text(R.id.track_title));
        station.tapRow(2);
        assertEquals("Web track", station.text(R.id.track_title));
        // Web track is served over HTTP by StationServer, so the service reports it as streaming.
        assertTrue(service.isStreaming());

        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification's content intent must reopen this station's activity and mark that it
        // came from the notification.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio134887.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        station.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping resets the displayed position to 0:00.
        assertEquals("0:00", station.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuAreKeptWhenTheStationIsOpenedAgain() {
        StationScreen station = StationScreen.open(host, "Radio 134887");
        station.pickOption(R.id.shuffle_mode_on);
        station.pickOption(R.id.repeat_mode_all);
        // Pausing, stopping and destroying the activity stands for leaving it; the modes must then
        // come from what was saved, not from the same activity.
        station.controller.pause().stop().destroy();

        StationScreen.open(host, "Radio 134887");

        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        // The second open's screen is not needed; only the service's modes are checked.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getPlaylist().repeatMode);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsCycleThroughTheirModes() {
        StationScreen station = StationScreen.open(host, "Radio 134887");
        // Each tap on an indicator must show the next mode's toast, in the order CYCLED_MODES
        // lists.
        assertEquals(StationScreen.CYCLED_MODES, station.toastsOfTapping(StationScreen.MODE_INDICATORS));
    }

    @Test
    public void openedAgainFromTheLauncherItKeepsPlayingTheTrackThatPlays() {
        StationScreen station = StationScreen.open(host, "Radio 134887");
        station.tapRow(2);
        // Leaving the station while Web track plays must not reset playback to the first track on
        // the next open.
        station.controller.pause().stop().destroy();

        StationScreen again = StationScreen.open(host, "Radio 134887");
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Web track", again.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() {
        StationScreen station = StationScreen.open(host, "Radio 134887");

        // Group 6 is the row menu's track-info entry; row 0 is the asset clip, whose dialog shows
        // only a title and description.
        station.pickFromRowMenu(0, 6);
        assertEquals("Clip|A short clip in the app", station.trackInfo());

        station.pickFromRowMenu(1, 6);
        String info = station.trackInfo();
        // The listener counts, peak and bitrate come from StationServer's status page: 12
        // listeners with 9 unique, a peak of 40 and 128 kbit/s.
        assertTrue(info, info.startsWith("Live\n\nMorning Show, live|On the air\nListeners: 12 (9 unique)\nPeak listeners: 40\n"));
        assertTrue(info, info.endsWith("Bitrate: 128 kbit/s|The station on the air"));
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadIsShownWithoutItAndNotAskedAgain() throws Exception {
        // Closing the server first makes the status request for the live stream fail.
        server.close();
        StationScreen station = StationScreen.open(host, "Radio 134887");

        station.pickFromRowMenu(1, 6);
        // With no status the dialog shows only title and description.
        assertEquals("Live|The station on the air", station.trackInfo());

        server = new StationServer();
        station.pickFromRowMenu(1, 6);
        assertEquals("Live|The station on the air", station.trackInfo());
        // The latch still at 1 means the new server got no request, so a failed status is not
        // fetched again.
        assertEquals(1, server.requested.getCount());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        StationScreen station = StationScreen.open(host, "Radio 134887");

        // Group 4 is the share entry; for a remote track the shared text ends with the track's
        // URL.
        station.pickFromRowMenu(2, 4);
        Intent share = shadowOf(station.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Web track " + StationServer.URL + "/track.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        station.pickOption(R.id.share);
        // The options-menu share names the current track, Clip, without a URL because it is an
        // asset.
        assertEquals("Listening to Clip", shadowOf(station.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
