/*
 * Runs SetRingtoneService as an IntentService with an audio item, its asset folder and the alarm
 * type, then idles the main looper so its local broadcasts arrive. The first call, with an
 * existing asset, must broadcast RINGTONE_SET and leave the alarm default pointing at readable
 * content. The second, with a missing file, must broadcast ERROR.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Setting a station's track as a sound, with the intent a station sends
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and broadcast actions alike.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app520548.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void anAssetTrackBecomesTheAlarmSoundAndAMissingOneIsAnError() throws Exception {
        // Only the success and error actions are registered, so broadcasts holds exactly one entry
        // per call, in call order.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Without the default category in the filter, broadcasts sent with that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        setSound(new AudioItem("clip.wav", "Clip", "", TrackType.FILE));

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        // The service is expected to have set the default alarm sound, and the content it points
        // to must read back as 1644 bytes.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(1644, in.readAllBytes().length);
        }

        setSound(new AudioItem("missing.wav", "Missing", "", TrackType.FILE));
        // Index 1 is the second call's broadcast, so the missing asset must not have sent
        // RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", broadcasts.get(1));
    }

    private void setSound(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // Asset folder the item's file name is looked up under.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio134887/radio_playlist_17");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // create, handleIntent and destroy run the service's one piece of work on the test thread,
        // as the system would for a single start.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so it must be idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
