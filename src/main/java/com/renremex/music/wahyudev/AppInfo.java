/*
 * Gives the app's display name from the application's manifest label, either by its string
 * resource id or by loading the label directly.
 */
package com.renremex.music.wahyudev;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Returns the string resource id of the app's label, or 0 if the label is no resource.
     */
    public static int getNameId(Context context) {
        // labelRes is 0 when the label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the string with the given id, or the app's label if the id names no resource.
     */
    public static String getName(Context context, int resId) {
        // Non-positive ids, such as the 0 from getNameId, fall back to loading the label.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
