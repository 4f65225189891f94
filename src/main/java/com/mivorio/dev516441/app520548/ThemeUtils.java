/*
 * Resolves colours for the music controls from a theme. resolveAttr finds the style a theme
 * attribute points at, and getThemedContext wraps a context in that style. The colour getters then
 * read the primary and secondary text colours from the wrapped context, falling back to defaults.
 */
package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls from the toolbar's theme
 */
public class ThemeUtils {

    /**
     * Used when the theme defines no primary text colour.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    /**
     * The style resource a theme attribute points at, or 0
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references to the final resource; 0 means the attribute
        // is not set in the theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /**
     * The theme's secondary text colour, or the primary one dimmed
     */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        // The fallback keeps the RGB channels and takes two thirds of the alpha, so 255 becomes
        // 170 and 0 stays 0.
        int dimmed = Color.argb(Color.alpha(primaryColor) * 2 / 3, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        return getColor(themedContext, android.R.attr.textColorSecondary, dimmed);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The array holds just this one attribute, so it is read at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array goes back to the pool even if getColor throws.
            a.recycle();
        }
    }
}
