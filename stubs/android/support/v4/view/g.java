package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated menu item helper (MenuItemCompat) that the screens name; no served
 * package holds this name. It runs the refresh animation by expanding or collapsing the menu
 * item's action view, the progress bar set as the item's actionLayout.
 */
public final class g {
    private g() {
    }

    /**
     * Stops the refresh animation.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /**
     * Starts the refresh animation.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
