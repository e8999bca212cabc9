/*
 * Static helpers that resolve attributes against a context's current theme, so callers get the
 * colours and resources of whatever theme or overlay is in effect. Each call reads the theme
 * afresh, and nothing is cached.
 */
package com.renremex.music.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the colour the theme sets for the attribute, or 0 if it sets none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * Returns the resource id the theme sets for the attribute, or 0 if it sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed to its final value; resourceId is 0 when
        // that value is a literal rather than a resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * Returns the context with the style laid over its theme.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * Returns the theme's primary text colour, or a slightly translucent white if the theme sets none.
     */
    public static int getPrimaryColor(Context context) {
        // The fallback's alpha byte 0xdf is 223 of 255.
        return getAttrColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * Returns the theme's secondary text colour, or the fallback if the theme sets none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        // Only one attribute is asked for, so the colour sits at index 0; the typed array must be
        // recycled once read, as TypedArray requires.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
