/*
 * Stand-in for the Android Support Library's ContextCompat under its obfuscated name: checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
