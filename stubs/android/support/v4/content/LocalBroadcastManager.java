/*
 * Stand-in for the Android Support Library's LocalBroadcastManager (not served by any reachable
 * registry): broadcasts inside the app's process, delivered on the main thread to the receivers
 * whose filters match, as the library does.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LocalBroadcastManager {
    private static final Map<Context, List<Registration>> REGISTRATIONS = new WeakHashMap<>();

    private final Context appContext;
    private final List<Registration> registrations;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    LocalBroadcastManager(Context context) {
        appContext = context.getApplicationContext();
        synchronized (REGISTRATIONS) {
            List<Registration> list = REGISTRATIONS.get(appContext);
            if (list == null) {
                list = new ArrayList<>();
                REGISTRATIONS.put(appContext, list);
            }
            registrations = list;
        }
    }

    /**
     * Each call returns a new manager, unlike the library's single instance; registrations are
     * shared through the list kept per application context, so any instance reaches the same
     * receivers.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matching = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(registration);
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matching) {
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(registration);
                    }
                    if (registered) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
