/*
 * Stand-in for the Android Support Library's ViewCompat.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        // Needs API 16, unlike the library, which falls back below it.
        view.postInvalidateOnAnimation();
    }
}
