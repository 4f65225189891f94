/*
 * Lists every station activity of this app by its manifest label and opens the one tapped.
 * onCreate reads the package's declared activities and keeps those whose class extends
 * MivorioActivity. It fills two lists in step: class names in stationClasses and titles in the
 * adapter. onListItemClick maps a position back to its class name.
 */
package com.mivorio.dev516441.app520548;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the stations' parent: lists the stations declared in the manifest by title and
 * opens the one picked
 */
public class StationListActivity extends ListActivity {

    /**
     * Class names at the same indexes as the titles shown, so a clicked position finds its class.
     */
    private final List<String> stationClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager packageManager = getPackageManager();
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Class.forName loads each declared activity class, so that only subclasses of
                // MivorioActivity are listed, in manifest order.
                if (MivorioActivity.class.isAssignableFrom(Class.forName(info.name))) {
                    stationClasses.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Either failure ends onCreate with an unchecked exception rather than showing a
            // partial list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Starts the station by class name within this app's package.
        startActivity(new Intent().setClassName(this, stationClasses.get(position)));
    }
}
