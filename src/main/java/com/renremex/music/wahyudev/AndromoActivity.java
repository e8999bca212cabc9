/*
 * Base screen that builds its layout in onCreate through the subclass's setContentView(), reads
 * the toolbar colours from the theme in onPostCreate and passes them to onToolbarSwatchReady, and
 * fills the options menu with one item per other declared screen. A shared ReachabilityHelper
 * resolves getParentClassNamesArray() to activities declared in the manifest and drops the current
 * one. Menu items carry an explicit intent, and onOptionsItemSelected starts any item whose intent
 * names a component. Subclasses answer the abstract questions about reachability, detail screens,
 * the toolbar and analytics names.
 */
package com.renremex.music.wahyudev;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It sets the screen's layout, hands the toolbar's colours to the
 * screen, and offers the other screens named by getParentClassNamesArray() in the options menu.
 */
public abstract class AndromoActivity extends FragmentActivity {
    /**
     * One helper serves every screen; it keeps no fields, so sharing it statically carries no
     * state between screens.
     */
    private static final ReachabilityHelper reachabilityHelper = new ReachabilityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass builds its layout here, before onPostCreate reads the toolbar theme.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so its controls can take the toolbar's colours.
        // -1 stands for a colour the theme does not set.
        int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // A zero colour is treated as unset: for example, a theme without colorPrimary ends up as
        // onToolbarSwatchReady(-1, titleColor).
        int titleColor = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A 0 id is taken as no toolbar theme, which leaves the title colour at -1.
        if (toolbarTheme != 0) {
            titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1, titleColor);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colours are known.
     *
     * @param primaryColor The toolbar's background colour, or -1 if the theme sets none
     * @param titleColor   The toolbar's text colour, or -1 if the theme sets none
     */
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    /**
     * Called when the banner ad should be loaded again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds an item for each reachable screen other than this one.
     *
     * @param showAsAction Whether the items show in the action bar rather than in the overflow
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        // Nothing is added unless the subclass reports the other screens as reachable; the list is
        // resolved again each time the menu is built.
        if (isParentReachable()) {
            for (ActivityInfo info : reachabilityHelper.getOtherScreens(this)) {
                // Each title is the activity's manifest label; all ids are Menu.NONE, so items are
                // told apart only by their intents.
                MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE,
                        info.loadLabel(getPackageManager()));
                // The explicit component is what onOptionsItemSelected checks before it starts the
                // screen.
                item.setIntent(new Intent().setClassName(this, info.name));
                item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                        : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // The base class's result decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the screen items added above carry an intent
        if (item.getIntent() != null && item.getIntent().getComponent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the class names of the app's screens.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Tells whether a screen can reach the other screens named by its getParentClassNamesArray().
     */
    public static class ReachabilityHelper {
        /**
         * @param navigationStyle The app's navigation style; "material" is the options menu
         *                        of the action bar, the only one built here
         * @return true when the style is "material" and another screen of the list is declared
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // For any other style the expression short-circuits, and the package manager is never
            // queried.
            return "material".equals(navigationStyle) && !getOtherScreens(activity).isEmpty();
        }

        /**
         * Returns the declared activities of the list (a class name may start with a dot, short
         * for the package) other than the given screen.
         */
        List<ActivityInfo> getOtherScreens(AndromoActivity activity) {
            List<ActivityInfo> screens = new ArrayList<>();
            for (String className : activity.getParentClassNamesArray()) {
                // For example, ".PlayerActivity" in package com.x becomes "com.x.PlayerActivity".
                if (className.startsWith(".")) {
                    className = activity.getPackageName() + className;
                }
                try {
                    // Flags 0 ask only for the basic ActivityInfo, which is enough for the name
                    // and label; a class missing from the manifest throws NameNotFoundException.
                    ActivityInfo info = activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    // info.name is the fully qualified class, so this comparison drops the current
                    // screen; a name listed twice is added twice.
                    if (!info.name.equals(activity.getClass().getName())) {
                        screens.add(info);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: not reachable
                }
            }
            return screens;
        }
    }
}
