package com.renremex.music.wahyudev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. The banner's place is
 * hidden, so the screen's content takes its room.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Loads the banner ad into the layout: here, hides the layout.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a fresh ad: here, does nothing.
     */
    public static void refresh() {
    }
}
