/*
 * Tests drive the Audio604916 and Audio604913 screens under Robolectric and run the playlist
 * manager IntentServices by hand, so every request a screen starts is executed and its broadcasts
 * are delivered before the test asserts. runManagers does this: it idles the main looper, takes
 * each started service, runs only the _PlaylistManager ones and returns their action names, so a
 * test can assert the exact request sequence, such as LOAD then EXPAND. rowView, rowMenuItem and
 * chooseRowEntry lay out the RecyclerView and open a row's context menu the way a user would, and
 * RingtoneTest reuses them. connectServices must run before each test so that the services are
 * connected to the fresh application.
 */
package com.renremex.music.wahyudev;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs run through the screens and their playlist managers, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    @Before
    public void connectServices() throws Exception {
        // The local broadcast manager outlives a test; screens of earlier tests must not answer
        AudioCacheTest.resetBroadcasts();
        // The broadcast reset above has to come first, so services are connected only after
        // earlier screens stop answering.
        StartApp.connectServices(RuntimeEnvironment.getApplication());
    }
    /**
     * These are the titles the expandable screen shows after an EXPAND, in order. Both tests
     * compare the adapter against this list, so a change to that screen's track arrays must be
     * made here too.
     */
    private static final List<String> EXPANDED_916 = Arrays.asList("Tone C", "Tone D", "Tone E",
            "Example radio (playlist)", "Another download", "Another radio");

    @Test
    public void expandableScreenExpandsThenSavesAndLoadsItsFile() {
        // setup() runs create, start and resume. The manager requests these start stay queued
        // until runManagers runs them.
        ActivityController<Audio604916> first = Robolectric.buildActivity(Audio604916.class).setup();
        // No file yet: LOAD answers PLAYLIST_NOT_LOADED, the screen asks for EXPAND, which saves
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagers());
        // This is the file the expanding manager saves to. The stale case at the end ages this
        // same file by changing its modification time.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio604916_playlist.json");
        assertTrue(file.isFile());
        assertEquals(EXPANDED_916, titles(first.get()));

        // Clicking row 2 makes it the current track, so the SAVE on stop stores current index 2,
        // which the second screen later reports.
        rowView(first.get(), 2).performClick();
        first.pause().stop();
        assertEquals(Arrays.asList("SAVE"), runManagers());
        // The saved playlist is kept so the reloaded one can be shown to be a different object
        // with the same contents.
        Playlist saved = Audio604916_PlaylistManager.getLoadedPlaylist();
        first.destroy();

        // A fresh file is loaded, not expanded; the current track is marked
        ActivityController<Audio604916> second = Robolectric.buildActivity(Audio604916.class).setup();
        // LOAD followed by SAVE, with no EXPAND, shows that a file under a day old is used as it
        // is.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManagers());
        Playlist loaded = Audio604916_PlaylistManager.getLoadedPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(EXPANDED_916, titles(second.get()));
        // Only the current row shows its state label, with the current-track text. Other rows are
        // GONE, not merely INVISIBLE.
        TextView state = (TextView) rowView(second.get(), 2).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(second.get().getString(R.string.playlist_row_current), state.getText().toString());
        assertEquals(View.GONE, rowView(second.get(), 1).findViewById(R.id.row_state).getVisibility());

        // onRestart reloads the saved file
        second.pause().stop();
        assertEquals(Arrays.asList("SAVE"), runManagers());
        // Restarting the stopped screen issues a new LOAD, so state saved on stop is read back
        // rather than kept from memory.
        second.restart().start().resume();
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManagers());
        second.pause().stop().destroy();
        // This drains the requests from the final stop and destroy so they don't show up in the
        // next list of actions.
        runManagers();

        // A file older than a day is stale: expanded again
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Robolectric.buildActivity(Audio604916.class).setup();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagers());
        // The new EXPAND rewrote the file, so its modification time is now within the last minute.
        assertTrue(System.currentTimeMillis() - file.lastModified() < 60000L);
    }

    @Test
    public void refreshExpandsAgainAndAnimatesUntilExpanded() {
        Audio604916 activity = Robolectric.buildActivity(Audio604916.class).setup().get();
        runManagers();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // The refresh item's action view is expanded while the EXPAND is pending and collapsed
        // once its result is delivered.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), runManagers());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED_916, titles(activity));

        // The fixed list of the other screen has no refresh item
        Audio604913 fixed = Robolectric.buildActivity(Audio604913.class).setup().get();
        // The fixed screen's startup also starts no manager request, as the empty list below
        // shows.
        assertNull(shadowOf(fixed).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(new ArrayList<String>(), runManagers());
    }

    /**
     * Runs each playlist manager request that was started, delivering its broadcasts, until none
     * is left; returns the requests' actions.
     */
    private static List<String> runManagers() {
        List<String> actions = new ArrayList<>();
        // Idling first lets requests posted on the main thread be started before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop ends only when no started service is left, so requests started while one is
        // handled are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Other services, such as the ringtone service, are taken off the queue but are
            // neither run nor listed.
            if (name.endsWith("_PlaylistManager")) {
                // Only the text after the last dot is kept, so an action ending in "action.EXPAND"
                // is listed as "EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // The service runs synchronously on the test thread. The idle that follows
                // delivers the broadcasts it sent, so the screen reacts before the next started
                // service is read.
                Robolectric.buildIntentService(managerClass(name), intent).create().handleIntent().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return actions;
    }

    private static Class<? extends IntentService> managerClass(String name) {
        // Any class name containing 604913 maps to the fixed screen's manager, and every other
        // manager name maps to Audio604916's.
        return name.contains("604913") ? Audio604913_PlaylistManager.class : Audio604916_PlaylistManager.class;
    }

    private static List<String> titles(Activity activity) {
        // Titles are read from the adapter, not from views, so no layout is needed here.
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * The view of the row at the given position, once the list has laid out all its rows.
     */
    static View rowView(Activity activity, int position) {
        RecyclerView list = list(activity);
        // A fixed 480 by 4000 layout binds the rows. A position with no laid-out row would make
        // findViewHolderForAdapterPosition return null and itemView throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The entry of the given group in the context menu of the given row, or null.
     */
    static MenuItem rowMenuItem(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row view fills the builder through its own context-menu creation, as a long press
        // would.
        rowView(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are told apart by group id, and the first entry in the matching group is
            // returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Picks the entry of the given group in the given row's context menu, as the user does.
     */
    static void chooseRowEntry(Activity activity, int position, int group) {
        MenuItem entry = rowMenuItem(activity, position, group);
        // The test fails if the screen offered no entry in that group, rather than failing later
        // on a null.
        assertNotNull("No row menu entry " + group, entry);
        assertTrue(activity.onContextItemSelected(entry));
        // Idling lets work the handler posted, such as dialogs or service starts, run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }
}
