/*
 * Checks the Playlist model directly: moving with next and previous under each repeat and shuffle
 * mode, building playlists by expanding .pls and .m3u files served by a local HttpServer, and
 * saving and loading through Playlist.PlaylistFile. A last test covers the Audio604913 manager's
 * EXPAND and LOAD requests. playlist() builds an in-memory list of asset tracks, and saveAndLoad
 * round-trips a playlist through "saved.json", a fixed file name that several tests share. Builds
 * and loads that fail or are cancelled yield null, while loadFromFile signals a missing or
 * malformed file by throwing.
 */
package com.renremex.music.wahyudev;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist rules that the screens, the managers and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * This builds size asset tracks named t0.wav, t1.wav and so on, titled T0, T1 and so on. The
     * asset folder comes from "Folder/list", and the file test later reads it back as "Folder".
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        // new String[size] passes an array of nulls, so every track has no description.
        return new Playlist.Builder(id, "Folder/list").addResources(files, titles, new String[size], types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // On a fresh playlist the first next yields index 0, whatever the reason given.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        // With repeat off, next past the last track returns -1 and leaves the current index on 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.isCurrentIndex(2));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous then wraps back from 0 to 2.
        assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 1 when the track ended, but a manual next still moves on to 2.
        assertEquals(1, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns -1 and keeps the index at 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        // A playlist with no tracks has nothing to return, so next gives -1.
        assertEquals(-1, playlist("empty", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleMakesTheOrderThatNextFollowsAndOthersCanShare() throws IOException {
        Playlist p = playlist("a", 8);
        // Current index 5 is set before shuffling, and the walk below treats 5 as the first entry
        // of the shuffled order, so the seven next calls must visit the other seven indices once
        // each.
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(5);
        int[] order = new int[8];
        order[0] = 5;
        for (int i = 1; i < 8; i++) {
            order[i] = p.next(Playlist.AdvanceReason.MANUAL);
            // HashSet.add returns false on a duplicate, so any index repeated within the shuffled
            // order fails here.
            assertTrue(visited.add(order[i]));
        }
        // With repeat off, next at the end of the shuffled order returns -1, as it does at the end
        // of the plain order.
        assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
        // Going back, previous must return exactly the reverse of the walk, from order[6] down to
        // order[0].
        for (int i = 6; i >= 0; i--) {
            assertEquals(order[i], p.previous());
        }

        // The shuffled order survives a save and load, so a copy follows the same sequence.
        Playlist copy = saveAndLoad(p);
        assertTrue(copy.hasSameOrder(p));
        Playlist unshuffled = playlist("a", 8);
        assertFalse(unshuffled.hasSameOrder(p));
        // Unshuffled playlists of the same size share the same order whatever their ids, so the
        // comparison looks at order alone.
        assertTrue(unshuffled.hasSameOrder(playlist("b", 8)));
        // A SHUFFLE playlist never shuffled makes its order when it first moves on
        unshuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        unshuffled.next(Playlist.AdvanceReason.MANUAL);
        // The first next has produced a shuffled order, which now differs from the plain order.
        assertFalse(unshuffled.hasSameOrder(playlist("b", 8)));
    }

    @Test
    public void expandingReadsPlaylistFilesAndFailsOnUnreadableOnes() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio604916_track_types, R.array.Audio604916_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio604913_track_types, R.array.Audio604913_track_files));

        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Entry 2 comes before entry 1 and there is no Title1, yet the expected list starts with
        // "one" (the last segment of File1) and then "Two". Length -1 on entry 2 goes with the
        // stream flag asserted for it, while Length 120 on entry 1 does not.
        serve(server, "/lists/radio.pls", "[playlist]\nFile2=http://s/two\nTitle2=Two\nLength2=-1\n"
                + "File1=http://s/one\nLength1=120\nNumberOfEntries=2\n");
        // The relative song.mp3 is expected back resolved against the list's URL. The blank line
        // and the "# note" line produce no tracks.
        serve(server, "/lists/mix.m3u", "#EXTM3U\n#EXTINF:10,Song\nsong.mp3\n\n# note\nhttp://x/y.mp3\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            Playlist.Builder builder = new Playlist.Builder(context);
            builder.path = "Audio604916/p";
            // The arrays are files, titles, descriptions and types. tones.m3u is not a URL and
            // expands into tone_d.wav, tone_e.wav and a radio URL.
            Playlist p = builder.addResources(
                    new String[]{"tone_c.wav", base + "radio.pls", base + "mix.m3u", "tones.m3u"},
                    new String[4], new String[]{"", "Radio", "Mix", "Tones"},
                    new String[]{"asset", "playlist", "playlist", "playlist"}).build();
            // Each playlist entry is replaced in place by its tracks, in their order: 1 asset + 2
            // from the .pls + 2 from the .m3u + 3 from tones.m3u = 8 items.
            String[] uris = {"tone_c.wav", "http://s/one", "http://s/two", base + "song.mp3",
                    "http://x/y.mp3", "tone_d.wav", "tone_e.wav", "http://example.com:8000/radio"};
            assertEquals(uris.length, p.size());
            for (int i = 0; i < uris.length; i++) {
                assertEquals(uris[i], p.getUri(i));
            }
            assertEquals("one", p.getItem(1).title);
            assertEquals("Two", p.getItem(2).title);
            assertTrue(p.getItem(2).trackType.isStream());
            assertFalse(p.getItem(1).trackType.isStream());
            // The playlist entry's description ("Mix") is passed on to a track it expanded into.
            assertEquals("Mix", p.getItem(3).description);
            assertTrue(p.getItem(5).isAsset());
            assertTrue(p.getItem(7).trackType.isStream());

            Playlist.Builder missing = new Playlist.Builder("e", null);
            // No context serves none.m3u, so the server answers 404. That failure makes build
            // return null and leaves the builder no longer building.
            assertNull(missing.addResources(new String[]{base + "none.m3u"}, new String[1], new String[1],
                    new String[]{"playlist"}).build());
            assertFalse(missing.isBuilding());
        } finally {
            // stop(0) closes the server at once without waiting for exchanges to finish.
            server.stop(0);
        }
        Playlist.Builder cancelled = new Playlist.Builder("e", null);
        // A new builder starts out pending. Cancelling it before build makes build return null and
        // mark it cancelled.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.addResources(new String[]{"a.wav"}, new String[1], new String[1],
                new String[]{"asset"}).build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void playlistFileKeepsWhatWasSavedAndReportsMissingOrBadFiles() throws IOException {
        Playlist p = playlist("a", 4);
        p.title = "Album";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playbackState = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(3);
        // The round trip is expected to keep the title, asset folder, repeat mode, playback state
        // and current index.
        Playlist back = saveAndLoad(p);
        assertTrue(back.matches(p));
        assertEquals("Album", back.title);
        assertEquals("Folder", back.assetFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playbackState);
        // Current index 3 was restored, and with ALL_TRACKS a next from the last of the 4 tracks
        // wraps to 0.
        assertEquals(0, back.next(Playlist.AdvanceReason.MANUAL));

        Context context = RuntimeEnvironment.getApplication();
        try {
            // A file that doesn't exist is reported as FileNotFoundException.
            new Playlist.PlaylistFile().loadFromFile(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"));
        // This is valid JSON, but "items" is a number rather than a list.
        out.write("{\"items\": 3}".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        // The malformed file must fail with a plain IOException. The FileNotFoundException catch
        // comes first because that type is also an IOException, and would otherwise pass as the
        // expected error.
        try {
            bad.loadFromFile(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
        // After the failure the file is no longer loading or saving, and it yields no playlist.
        assertFalse(bad.isLoadingOrSaving());
        assertNull(bad.createPlaylist(context));

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // With a cancel reason set before the load, loadFromFile returns without throwing and
        // records the load as cancelled.
        cancelled.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        cancelled.loadFromFile(context, "saved.json");
        assertTrue(cancelled.isLoadingCancelled());
        assertNull(cancelled.createPlaylist(context));
    }

    @Test
    public void otherManagerExpandsSavesAndLoadsThroughThePlaylistFile() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder template = new Playlist.Builder(context);
        template.id = "Audio604913";
        template.path = "Audio604916/playlist";
        // A template with the 913 id is installed as the manager's current playlist. Its path
        // names Audio604916's folder, whose track arrays the request below expands.
        Audio604913_PlaylistManager.setCurrentPlaylist(template.build());
        // Extra keys are spelled out in full here, so they must match the manager's own key names
        // exactly.
        String extra = "com.renremex.music.wahyudev.PlaylistManager.extra.";
        Intent expand = new Intent(Audio604913_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                context, Audio604913_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio604916_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio604916_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio604916_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio604916_track_types)
                .putExtra(extra + "FILENAME", "913.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // The request is handled synchronously, so the status and current playlist can be read
        // right after.
        Robolectric.buildIntentService(Audio604913_PlaylistManager.class, expand).create().handleIntent();
        // SAVE_AFTER_EXPANDING ends the request in the SAVED state, with 913.json written.
        assertEquals(PlaylistLoadStatus.SAVED, Audio604913_PlaylistManager.readStatus((android.content.ContextWrapper) context));
        Playlist expanded = Audio604913_PlaylistManager.getCurrentPlaylist();
        // Six tracks, the same count as the expandable screen's expanded list.
        assertEquals(6, expanded.size());

        // Clearing the current playlist means the match below can only come from what LOAD read
        // from 913.json.
        Audio604913_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio604913_PlaylistManager.class,
                Audio604913_PlaylistManager.createLoadIntent(context, "913.json")).create().handleIntent();
        // Idling delivers what the LOAD posted before its status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The file was written moments ago, so LOAD reports it FRESH.
        assertEquals(PlaylistLoadStatus.FRESH, Audio604913_PlaylistManager.readStatus((android.content.ContextWrapper) context));
        assertTrue(expanded.matches(Audio604913_PlaylistManager.getCurrentPlaylist()));
    }

    private static Playlist saveAndLoad(Playlist p) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistFile(p).saveToFile(context, "saved.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.loadFromFile(context, "saved.json");
        // The loaded file records the saved file's modification time, which the freshness checks
        // rest on.
        assertEquals(context.getFileStreamPath("saved.json").lastModified(), file.lastModified);
        Playlist loaded = file.createPlaylist(context);
        assertNotNull(loaded);
        return loaded;
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the response is not chunked and the client reads
            // exactly the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
