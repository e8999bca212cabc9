/*
 * Tests the cache jobs in the playlist screens' row menus against real AudioCacheService and
 * AudioService instances, with track bodies served by a local HTTP server. setUp starts the server
 * and makes AsyncTasks run inline. It clears the broadcasts and registry that AudioCacheTest keeps
 * between tests, creates both services and hands their binders to the shadow application, so a
 * screen's bind reaches these very instances. Each test starts a screen and picks row menu entries
 * through PlaylistScreenTest.chooseRowEntry. It then runs the queued downloader or loader work by
 * hand and checks the cache records, the files on disk and the intents the screen started.
 * tearDown stops the screen before it destroys the services and the server.
 */
package com.renremex.music.wahyudev;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache jobs of the screens' row menus, through the bound AudioCacheService (or its start
 * intents) and its helpers, against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private Application app;
    private HttpServer server;
    private String url;
    private String url2;
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> audioController;
    /**
     * Stays null unless a test starts a screen, and tearDown checks for that.
     */
    private ActivityController<?> screenController;
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AudioCacheTest.startServer();
        // Both URLs point at the same server on the port it was given at start, so the two
        // playlist rows differ only by path.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        url2 = "http://127.0.0.1:" + server.getAddress().getPort() + "/other.mp3";
        // AsyncTasks now run on the calling thread, so their results are in place by the time a
        // test idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This shared state lives outside any single test, so it is reset here or one test's
        // broadcasts and registrations would show up in the next.
        AudioCacheTest.resetBroadcasts();
        AudioCacheTest.clearRegistry();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // A screen that binds with an equal intent gets this cache instance's binder, so the
        // screen and the assertions work on the same records.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // The audio service is bound through its START action intent, and a bind with a plain
        // class intent would not be matched by this registration.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.renremex.music.wahyudev.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        if (screenController != null) {
            // The activity is stopped before it is destroyed, following the lifecycle order.
            screenController.stop().destroy();
        }
        // The screen is torn down first, while the services it is bound to still exist.
        audioController.destroy();
        cacheController.destroy();
        server.stop(0);
    }

    /**
     * Starts the screen with the audio service playing a playlist of the same id that holds the
     * server's two tracks; the screen takes that playlist over when it binds.
     */
    private <T extends Activity> T startScreen(Class<T> screen) {
        // The playlist is set before setup() so it is already in the service when the screen's
        // bind completes during setup.
        audio.setPlaylist(playlist(screen));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screenController = controller;
        T activity = controller.get();
        // Idling for 100 ms lets the bind callbacks and any delayed main-looper work run before
        // the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private Playlist playlist(Class<?> screen) {
        // The playlist id is the screen's full class name, and the PLAYLIST_ID check in
        // screen916DownloadsAndPlaysFromItsRowMenu relies on that.
        Playlist.Builder builder = new Playlist.Builder(screen.getName(), screen.getSimpleName() + "/test");
        // The arrays run in parallel, so row 0 is url titled "Track" and row 1 is url2 titled
        // "Other", and both are marked "remote".
        builder.addResources(new String[]{url, url2}, new String[]{"Track", "Other"}, new String[]{"", ""},
                new String[]{"remote", "remote"});
        return builder.build();
    }

    /**
     * Audio604916 loads its playlist through its manager, here from the saved playlist file.
     */
    private Audio604916 startScreen916() throws IOException {
        new Playlist.PlaylistFile(playlist(Audio604916.class)).saveToFile(app, "Audio604916_playlist.json");
        Audio604916 screen = startScreen(Audio604916.class);
        // The intent the screen started for its manager is taken and handled directly on a fresh
        // service, which loads the saved playlist.
        Robolectric.buildIntentService(Audio604916_PlaylistManager.class).create().get()
                .onHandleIntent(AudioCacheTest.nextStarted(Audio604916_PlaylistManager.class));
        // Delivers the manager's posted results to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void downloadAndPlayFetchesTheTrackAndStartsPlaying() {
        Audio604913 screen = startScreen(Audio604913.class);
        final List<Integer> shownProgress = new ArrayList<>();
        // At each progress broadcast the receiver reads the download notification's current
        // progress, so the list keeps the values the user saw.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                shownProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, AudioCacheTest.filter("com.example.music.app.FileDownloader.broadcast.PROGRESS"));

        // Entry 11 on row 0 is the one that, as the assertions show, downloads the track and then
        // starts playback.
        PlaylistScreenTest.chooseRowEntry(screen, 0, 11);
        AudioCacheTest.runDownloader();

        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // The cached file holds exactly the bytes the server sent.
        assertEquals(AudioCacheTest.BODY.length, new File(cache.getItemPath(url)).length());
        assertFalse(shownProgress.isEmpty());
        // The first recorded value is already above zero, so the notification was updated before
        // the first progress broadcast.
        assertTrue(shownProgress.get(0) > 0);
        Intent play = AudioCacheTest.nextStarted(AudioService.class);
        assertEquals("com.renremex.music.wahyudev.audio.action.PLAY", play.getAction());
        // The PLAY intent names track index 0, the row that was chosen.
        assertEquals(0, play.getIntExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", -1));
        // Downloaded: no more download entries, but play and delete ones
        assertNull(PlaylistScreenTest.rowMenuItem(screen, 0, 12));
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 15));
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 19));
    }

    @Test
    public void cancelFromTheRowMenuStopsAQueuedDownload() {
        Audio604913 screen = startScreen(Audio604913.class);
        // Entry 12 only queues the job, since the downloader is not run here, and while the job is
        // queued the menu hides entry 12.
        PlaylistScreenTest.chooseRowEntry(screen, 1, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url2).state);
        assertNull(PlaylistScreenTest.rowMenuItem(screen, 1, 12));

        PlaylistScreenTest.chooseRowEntry(screen, 1, 13);
        // nextStarted hands back intents in start order, so the download from entry 12 comes
        // before the cancel from entry 13.
        Intent download = AudioCacheTest.nextStarted(FileDownloader.class);
        Intent cancel = AudioCacheTest.nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel reaches onStartCommand before the download is handled, so the downloader
        // already holds the cancellation when it takes up the job.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url2).state);
        assertFalse(new File(cache.getItemPath(url2)).exists());
        // After the cancel the row offers the download entry again.
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 1, 12));
    }

    @Test
    public void deleteFromTheRowMenuRemovesTheFileAndResetsTheRecord() {
        Audio604913 screen = startScreen(Audio604913.class);
        PlaylistScreenTest.chooseRowEntry(screen, 0, 12);
        AudioCacheTest.runDownloader();
        String path = cache.getItemPath(url);
        assertTrue(new File(path).exists());

        // Entry 19 deletes the cached file and resets the record.
        PlaylistScreenTest.chooseRowEntry(screen, 0, 19);

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 12));
    }

    @Test
    public void resetPositionFromTheRowMenu() {
        Audio604913 screen = startScreen(Audio604913.class);
        // Entry 18 is missing while the track has no saved progress, so the progress of 5000 is
        // set only after that check.
        assertNull(PlaylistScreenTest.rowMenuItem(screen, 1, 18));
        cache.setItemProgress(url2, 5000);

        PlaylistScreenTest.chooseRowEntry(screen, 1, 18);

        assertEquals(0, cache.getItem(url2).progress);
    }

    @Test
    public void withoutTheBoundServiceTheStartIntentsDownloadAndDelete() {
        // Binding to the cache service now fails, so the screen falls back to start intents.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Audio604913 screen = startScreen(Audio604913.class);
        // Clears what the screen started during setup, so nextStarted returns only the intents
        // from the menu entries.
        shadowOf(app).clearStartedServices();

        PlaylistScreenTest.chooseRowEntry(screen, 0, 12);
        // Started services do not run on their own here, so each intent is passed to
        // onStartCommand by hand with start ids 1 and 2.
        cache.onStartCommand(AudioCacheTest.nextStarted(AudioCacheService.class), 0, 1);
        AudioCacheTest.runDownloader();
        String path = cache.getItemPath(url);
        assertTrue(cache.isDownloaded(url));
        assertTrue(new File(path).exists());

        PlaylistScreenTest.chooseRowEntry(screen, 0, 19);
        cache.onStartCommand(AudioCacheTest.nextStarted(AudioCacheService.class), 0, 2);
        // Lets the delete's main-looper work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isDownloaded(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void screenStartReconcilesTheRecordsWithFilesAndPlayback() {
        // Selects the same record file name that
        // aFirstStartFixesTheRecordsOfACacheFileThatLoadsAfterTheBind writes to.
        cache.selectCache("audio_cache.dat");
        // The records are made to disagree with reality: url is DOWNLOADED with no file, and url2
        // is flagged and STREAMING while the audio service plays nothing.
        cache.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(url2, true);
        cache.setItemState(url2, CacheItem.CacheState.STREAMING);

        Audio604913 screen = startScreen(Audio604913.class);

        // No file: the DOWNLOADED record becomes NONE, the flag is cleared, and a track the
        // service does not play is no longer streaming.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
        assertFalse(cache.isDownloaded(url2));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(url2).state);
        // The redrawn rows show the records' states.
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 12));
        // A NONE record leaves the row's state label hidden.
        assertEquals(View.GONE, PlaylistScreenTest.rowView(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals("Stopped",
                ((TextView) PlaylistScreenTest.rowView(screen, 1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void screen916DownloadsAndPlaysFromItsRowMenu() throws IOException {
        Audio604916 screen = startScreen916();
        PlaylistScreenTest.chooseRowEntry(screen, 0, 11);
        AudioCacheTest.runDownloader();

        assertTrue(cache.isDownloaded(url));
        Intent play = AudioCacheTest.nextStarted(AudioService.class);
        assertEquals("com.renremex.music.wahyudev.audio.action.PLAY", play.getAction());
        assertEquals(Audio604916.class.getName(), play.getStringExtra("com.renremex.music.wahyudev.extra.PLAYLIST_ID"));
    }

    @Test
    public void screen916ReconcilesTheRecordsWhenStartedAgain() throws IOException {
        Audio604916 screen = startScreen916();
        // The flag is set with no file behind it, which the next start must notice.
        cache.setItemFlag(url, true);
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 19));

        // Stopping and starting again runs the reconciliation a second time on the same screen.
        screenController.stop().start();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cache.isDownloaded(url));
        // With the flag cleared, row 0 offers entry 11 again.
        assertNotNull(PlaylistScreenTest.rowMenuItem(screen, 0, 11));
    }

    private static String rowState(Activity activity, int row) {
        return ((TextView) PlaylistScreenTest.rowView(activity, row).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void rowLabelsFollowADownloadAndADelete() throws IOException {
        Audio604916 screen = startScreen916();
        // The row labels are read after each step to show they are redrawn from the record's
        // state.
        PlaylistScreenTest.chooseRowEntry(screen, 0, 12);
        AudioCacheTest.runDownloader();
        assertEquals("Downloaded", rowState(screen, 0));
        PlaylistScreenTest.chooseRowEntry(screen, 0, 19);
        assertEquals("Ready", rowState(screen, 0));
    }

    @Test
    public void aFirstStartFixesTheRecordsOfACacheFileThatLoadsAfterTheBind() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFlag(url, true);
        saved.setState(url2, CacheItem.CacheState.PLAYING);
        // Written before the screen starts, so the records exist only in the file until the loader
        // runs.
        AudioCacheSaver.writeCache(app, "audio_cache.dat", saved);
        startScreen(Audio604913.class);
        // The loader has not run yet, so the start-time reconciliation saw no record for url.
        assertFalse(cache.hasItem(url));

        // Once the file loads after the bind, its records are reconciled as well: the flag of the
        // fileless url is cleared and the PLAYING state of url2 becomes STOPPED.
        AudioCacheTest.runLoader();
        // The file of the locked record is gone, and the service plays nothing
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(url2).state);
    }
}
