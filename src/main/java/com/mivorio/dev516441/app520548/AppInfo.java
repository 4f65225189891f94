package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, for the text of a share when no track is playing
 */
public class AppInfo {

    /**
     * The string resource of the app's label
     */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        if (nameResId > 0) {
            try {
                return context.getString(nameResId);
            } catch (Resources.NotFoundException e) {
                // Fall back to the label
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
