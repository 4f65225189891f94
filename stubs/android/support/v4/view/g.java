/*
 * Stand-in for the Android Support Library's MenuItemCompat under its obfuscated name: b expands a menu
 * item's action view (the refresh item's progress bar), a collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
