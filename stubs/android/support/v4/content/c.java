/*
 * Stand-in for the Android Support Library's LocalBroadcastManager under its obfuscated name:
 * a(Context) is getInstance, a(receiver, filter) registers, a(receiver) unregisters, a(Intent) sends.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class c extends LocalBroadcastManager {
    c(Context context) {
        super(context);
    }

    public static c a(Context context) {
        return new c(context);
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}
