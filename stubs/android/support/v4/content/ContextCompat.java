/*
 * Stand-in for the Android Support Library's ContextCompat (not served by any reachable registry):
 * startForegroundService over the framework's Context.startForegroundService (API 26+), startService before;
 * checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // API 23 and up only, unlike the library.
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
