/*
 * Stand-in for the Android Support Library's MenuItemCompat, with the obfuscated member names some stations
 * call: b expands a menu item's action view (the refresh item's progress bar), a collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return g.a(item);
    }

    public static boolean b(MenuItem item) {
        return g.b(item);
    }
}
