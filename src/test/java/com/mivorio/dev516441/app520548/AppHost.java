package com.mivorio.dev516441.app520548;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, which starts no services by itself: the audio service is created and
 * bound as Android would, started services get their intents (IntentServices on the calling thread), and
 * MediaPlayer is given media info for every data source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class);
    }

    /**
     * Runs the main thread's work and hands every started service its intent, until nothing is left to do
     */
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    Service service = services.get(cls);
                    if (service == null) {
                        service = Robolectric.buildService(cls).create().get();
                        services.put(cls, service);
                    }
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the app until the condition holds (work on other threads, such as AsyncTasks, included)
     */
    void runUntil(BooleanSupplier condition) {
        run();
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > 10000) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run();
        }
    }
}
