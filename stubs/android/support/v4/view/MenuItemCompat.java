/*
 * Stand-in for the Android Support Library's MenuItemCompat: expanding and collapsing a menu item's action
 * view (the refresh item's progress bar).
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
