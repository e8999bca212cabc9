/*
 * Builds the launcher activity Audio604913 under Robolectric after StartApp.connectServices has
 * run, then checks its title, the rows its RecyclerView lays out and the options-menu entry that
 * opens Audio604916. The main looper is idled after setup, so work the activity posts while
 * starting has finished before anything is asserted.
 */
package com.renremex.music.wahyudev;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void connectServices() {
        StartApp.connectServices(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherScreenShowsItsPlaylistRows() {
        Audio604913 activity = Robolectric.buildActivity(Audio604913.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.Audio604913_activity_title), activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The rows that fit on the screen are shown, each with its track's title
        assertTrue(list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every laid-out row must show, among its texts, the title of the adapter item at that
            // row's adapter position, which need not equal its child index.
            assertTrue(StartApp.texts(row, new ArrayList<String>())
                    .contains(adapter.getItem(list.getChildAdapterPosition(row)).title));
        }
    }

    @Test
    public void optionsMenuOpensTheOtherScreen() {
        Audio604913 activity = Robolectric.buildActivity(Audio604913.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem toOther = null;
        // The entry is found by the class its intent targets rather than by menu id; if several
        // match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            Intent intent = menu.getItem(i).getIntent();
            if (intent != null && intent.getComponent().getClassName().equals(Audio604916.class.getName())) {
                toOther = menu.getItem(i);
            }
        }
        assertNotNull(toOther);
        assertEquals(activity.getString(R.string.Audio604916_activity_title), toOther.getTitle().toString());
        // Selecting must report the item as handled and start an activity; the started intent is
        // then used to build Audio604916, as Android would.
        assertTrue(activity.onOptionsItemSelected(toOther));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio604916.class.getName(), started.getComponent().getClassName());
        Audio604916 other = Robolectric.buildActivity(Audio604916.class, started).setup().get();
        assertEquals(other.getString(R.string.Audio604916_activity_title), other.getTitle());
        assertNotNull(other.findViewById(R.id.recycler));
    }
}
