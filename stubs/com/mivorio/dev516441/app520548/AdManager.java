/*
 * Stand-in for the ad network behind the stations' ad slot: there is no ad service here, so it shows no ad
 * and hides the slot.
 */
package com.mivorio.dev516441.app520548;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
