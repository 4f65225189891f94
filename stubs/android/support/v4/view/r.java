/*
 * Stand-in for the Android Support Library's ViewCompat, under the obfuscated name the app calls.
 */
package android.support.v4.view;

import android.view.View;

public class r {
    /** postInvalidateOnAnimation */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
