/*
 * Builds the launcher activity under Robolectric and reports it through show: each visible text
 * goes to standard output indented by depth, and the decor view is drawn into a PNG under
 * target/screenshots. AppHost is made first so the audio service can be bound. host.run is called
 * after a station opens so the services it started are handled before its screen is captured.
 */
package com.mivorio.dev516441.app520548;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not a unit test: surefire's default includes skip it). Starts the manifest's launcher
 * under Robolectric, prints what it shows and saves a PNG of it; with -Dlaunch.station=<title> it then
 * opens that station from the list and does the same for it.
 * Run: mvn -q test -Dtest=LaunchApp [-Dlaunch.station="Radio 134887"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        // The package manager answers from the manifest and gives null when no activity has a
        // launcher filter.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        // The activity class is named by the launch intent and built through resume with that
        // intent.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        show(activity, "launcher");

        String station = System.getProperty("launch.station");
        // The station step runs only when the property is set and non-empty.
        if (station != null && station.length() > 0) {
            ListView list = activity.findViewById(android.R.id.list);
            // Each list item is compared as text, so items must be CharSequences; every match is
            // clicked.
            for (int i = 0; i < list.getCount(); i++) {
                if (station.contentEquals((CharSequence) list.getItemAtPosition(i))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            // The shadow records the started activity instead of launching it, so it is built by
            // hand below.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no station titled " + station, started);
            Activity stationActivity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            host.run();
            show(stationActivity, "station");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("SHOWN " + activity.getClass().getName() + " title=" + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "");
        // The bitmap takes the decor view's laid-out size; at mdpi one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots when it does not exist yet.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREENSHOT " + out.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // Hidden views are skipped with their whole subtree; each level deeper adds two spaces of
        // indent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("TEXT " + indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
