/*
 * Wraps one activity started by Robolectric from an intent and gives the listener's actions on it:
 * tapping rows and views, picking options or row-menu entries, and reading texts, toasts and the
 * track-info dialog. Every action that can change state is followed by host.run() before it
 * returns, so a caller reads the state after the action. open() goes through the launcher's list
 * to the started station intent, and both paths end in start(), which builds and sets up the
 * activity.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a listener does and sees: the launcher's list, and a station opened from it
 */
final class StationScreen {
    final AppHost host;
    /**
     * Kept so a test can take the activity through pause, stop and destroy as if the listener left
     * it.
     */
    final ActivityController<? extends Activity> controller;
    final Activity activity;

    private StationScreen(AppHost host, ActivityController<? extends Activity> controller) {
        this.host = host;
        this.controller = controller;
        this.activity = controller.get();
    }

    static StationScreen launcher(AppHost host) {
        // The package's launcher intent, so the test starts whatever activity the manifest marks
        // as launcher.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        return start(host, launch);
    }

    /**
     * Opens the station with this title from the launcher's list
     */
    static StationScreen open(AppHost host, String title) {
        StationScreen launcher = launcher(host);
        ListView list = launcher.activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Launcher items are compared as CharSequence, so a String or styled title both match
            // by content.
            if (title.contentEquals((CharSequence) list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Clicking an item only records the start; the recorded intent is what gets built next.
        Intent started = shadowOf(launcher.activity).getNextStartedActivity();
        assertNotNull("no station titled " + title, started);
        return start(host, started);
    }

    static StationScreen start(AppHost host, Intent intent) {
        try {
            // The started activity's class is read from the intent's component, so any station
            // class can be built without naming it.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume with the intent, so its
            // views exist afterwards.
            StationScreen screen = new StationScreen(host, Robolectric.buildActivity(cls, intent).setup());
            host.run();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    List<View> rows() {
        // The track list lives under R.id.recycler and is read as a ListView, so only the rows it
        // holds as children are returned.
        ListView list = activity.findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tapRow(int index) {
        rows().get(index).performClick();
        host.run();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.run();
    }

    /**
     * Tapped in this order, each entry's toast is the one at the same position in CYCLED_MODES:
     * shuffle twice, then repeat three times.
     */
    static final int[] MODE_INDICATORS = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
            R.id.indicator_repeat, R.id.indicator_repeat};
    static final List<String> CYCLED_MODES = Arrays.asList("Shuffle is on", "Shuffle is off",
            "Repeating the current track", "Repeating all tracks", "Repeat is off");

    /**
     * Taps each view in turn and gives the message that each tap shows
     */
    List<String> toastsOfTapping(int... viewIds) {
        List<String> shown = new ArrayList<>();
        for (int id : viewIds) {
            click(id);
            // Read right after each tap, so each entry is the toast that tap showed.
            shown.add(ShadowToast.getTextOfLatestToast());
        }
        return shown;
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Long-presses a row and picks the entry of this group from its menu
     */
    void pickFromRowMenu(int index, int group) {
        // A fresh context menu is filled by the row itself, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().get(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item in the group is chosen, and the method returns at once, so later
            // items of the same group are never picked.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        // Reached only when the row's menu has no item in that group.
        throw new AssertionError("no menu entry of group " + group);
    }

    void pickOption(int itemId) {
        // Picks the item by id from the activity's options menu, as a tap on it would.
        shadowOf(activity).clickMenuItem(itemId);
        host.run();
    }

    /**
     * Waits for the track-info dialog and gives its text: title, then each shown section
     */
    String trackInfo() {
        // The dialog is filled in after the action, so the wait lasts until a showing dialog with
        // a title view exists.
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        // Sections are read in this fixed order and joined with '|', so the expected strings
        // depend on it.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden sections are left out, so a dialog without status gives only title and
            // description.
            if (view.getVisibility() == View.VISIBLE) {
                text.append('|').append(view.getText());
            }
        }
        // Dismissing makes the next call wait for the dialog to be shown again, not read this one
        // while it still shows.
        dialog.dismiss();
        return text.toString();
    }
}
