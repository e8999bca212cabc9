/*
 * Drives AudioCacheService and the intent services it starts by hand. A request is taken from
 * Robolectric's queue of started services and its onHandleIntent is called on the test thread. The
 * main looper is then idled so posted broadcasts reach receivers that record their extras in
 * lists. AsyncTasks run inline, and every test gets a fresh local HTTP server, broadcast manager
 * and service. The static helpers are shared with AudioServiceTest.
 */
package com.renremex.music.wahyudev;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of AudioCacheService and its helpers, against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled in startServer with (byte) i, so the bytes repeat every 256 and a shifted or
     * truncated copy fails the array comparison.
     */
    static final byte[] BODY = new byte[40000];
    /**
     * Set by the server thread on each request and read by the test thread, hence volatile; it
     * holds only the latest request's header.
     */
    static volatile String acceptHeader;
    /**
     * Both latches are made anew by each startServer call. The handler counts firstPartSent down
     * after the first 100 bytes of a /slow reply, then waits on sendRest.
     */
    static CountDownLatch firstPartSent;
    static CountDownLatch sendRest;

    private Application app;
    private HttpServer server;
    private String base;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Every service created is kept so tearDown can destroy it, even after a test has swapped in a
     * new one.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;

    /**
     * Serves BODY as audio/mpeg; a path ending in .html as a web page, one starting with /missing
     * as 404, and one starting with /slow in two parts, the second once sendRest is counted down.
     */
    static HttpServer startServer() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        firstPartSent = new CountDownLatch(1);
        sendRest = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length header is always BODY.length, so a 404 or a web page carries the same
            // 40000-byte body as audio.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(BODY, 0, 100);
                    out.flush();
                    firstPartSent.countDown();
                    // If sendRest is never counted down, the handler stops waiting after five
                    // seconds and sends the rest anyway.
                    sendRest.await(5, TimeUnit.SECONDS);
                    out.write(BODY, 100, BODY.length - 100);
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static void clearRegistry() {
        for (String name : new String[]{"audio_cache.dat", "other.dat", "Audio604913_cache.dat", "Audio604916_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Drops the local broadcast manager, so receivers that earlier tests left registered miss
     * this test's broadcasts.
     */
    static void resetBroadcasts() throws ReflectiveOperationException {
        // mInstance is the support library's static singleton; nulling it makes the next
        // getInstance build a new, empty manager. Receivers on the old manager stay registered
        // there but hear nothing sent through the new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The next start of the given service, skipping the starts of others.
     */
    static Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Starts of other classes are taken off the queue and lost, so callers must ask in an
        // order that keeps the starts they need. Null means no matching start is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the next requested download and hands its broadcasts to the receivers.
     */
    static void runDownloader() {
        // The intent service is only created, never started, so onHandleIntent runs synchronously
        // on the test thread; with no pending FileDownloader start it is handed null.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns a live list that gains one entry per matching broadcast, null where the extra is
     * absent; the receiver is kept for tearDown.
     */
    private List<String> record(String action, final String extra) {
        final List<String> values = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra(extra));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(action));
        return values;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // AsyncTasks started from here on run their background work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resetBroadcasts();
        clearRegistry();
        service = startService();
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        // Releases a /slow handler that a test left waiting before the server is stopped.
        sendRest.countDown();
        server.stop(0);
    }

    private AudioCacheService startService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Runs the next requested cache load and hands its broadcasts to the receivers.
     */
    static void runLoader() {
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedAndIsNotRepeated() throws IOException {
        String uri = base + "a.mp3";
        List<String> states = record("com.example.music.app.AudioCache.broadcast.STATUS_CHANGE", "com.example.music.app.extra.STATUS");
        // The same URI is enqueued twice and both calls return true, yet after one download no
        // second FileDownloader start is pending and each state is broadcast once.
        assertTrue(service.enqueueDownload(uri));
        assertTrue(service.enqueueDownload(uri));
        runDownloader();
        assertNull(nextStarted(FileDownloader.class));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getItem(uri);
        // After a finished download the item is locked, and its path is the cache file path for
        // its own file name.
        assertTrue(item.locked);
        assertEquals(service.getCacheFilePath(item.fileName), service.getItemPath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The file is there, so a new request fetches nothing
        List<String> present = record("com.example.music.app.AudioCache.broadcast.ALREADY_IN_CACHE", "com.example.music.app.extra.TO_PATH");
        assertTrue(service.enqueueDownload(uri));
        // No downloader runs here; idling the looper alone delivers the ALREADY_IN_CACHE
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(FileDownloader.class));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(Arrays.asList(service.getItemPath(uri)), present);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeKeepsCurrentRecordsAddsTheFileOnesAndDeletesTheFile() throws IOException {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        service.selectCache("audio_cache.dat");
        runLoader();
        service.updateItem(a, 100, CacheItem.CacheState.PAUSED);
        // A map saved under the name mergeCache reads, with a record for a that conflicts with the
        // current one and a downloaded record for b at a foreign path.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(a, 7);
        old.setPath(b, "/somewhere/b.mp3");
        old.setFlag(b, true);
        old.setState(b, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.writeCache(app, "Audio604916_cache.dat", old);

        service.mergeCache("Audio604916_cache.dat");
        runLoader();

        // The current record wins: a keeps progress 100 and PAUSED rather than the file's 7.
        assertEquals(100, service.getItem(a).progress);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(a).state);
        assertTrue(service.isDownloaded(b));
        // b's foreign path is replaced by this cache's path for the file name b.mp3.
        assertEquals(service.getCacheFilePath("b.mp3"), service.getItemPath(b));
        assertFalse(app.getFileStreamPath("Audio604916_cache.dat").exists());
        // The merged file was deleted, so a second merge starts no loader.
        service.mergeCache("Audio604916_cache.dat");
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void webPageInPlaceOfAudioIsRefused() {
        String uri = base + "page.html";
        List<String> errors = record("com.example.music.app.AudioCache.broadcast.ERROR", "com.example.music.app.extra.ERROR_MESSAGE");
        service.enqueueDownload(uri);
        runDownloader();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(1, errors.size());
        // The error names the refused content type; passing it as the assertion message shows it
        // on failure.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
    }

    @Test
    public void failedDownloadEndsTheForegroundAndMayBeRequestedAgain() {
        String uri = base + "missing.mp3";
        List<String> errors = record("com.example.music.app.AudioCache.broadcast.ERROR", "com.example.music.app.extra.ERROR_MESSAGE");
        List<String> keys = record("com.example.music.app.AudioCache.broadcast.ERROR", "com.example.music.app.extra.FILE");
        service.enqueueDownload(uri);
        runDownloader();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertEquals(Arrays.asList(uri), keys);
        assertTrue(shadowOf(service).isForegroundStopped());
        // An item in ERROR state is not refused as a duplicate: a new request starts a downloader
        // again.
        assertTrue(service.enqueueDownload(uri));
        assertNotNull(nextStarted(FileDownloader.class));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        service.enqueueDownload(uri);
        final Intent request = nextStarted(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The download blocks while the server holds back the rest of /slow, so it runs on its own
        // thread, and the test waits until the first 100 bytes are out.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The cancel request reaches the busy downloader instance through onStartCommand, as
        // Android delivers a second start; startId 2 follows the first request.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // The rest is released only after the cancel, so the download sees it mid-transfer and can
        // end within the join's five seconds.
        sendRest.countDown();
        thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        String path = request.getStringExtra("com.example.music.app.extra.TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void recordsSurviveASaveAndALoad() {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        String c = base + "c.mp3";
        // A record made before any file is selected goes into the file selected first
        service.updateItem(c, 55, CacheItem.CacheState.PAUSED);
        service.selectCache("audio_cache.dat");
        runLoader();
        service.updateItem(a, 1234, CacheItem.CacheState.PAUSED);
        service.enqueueDownload(b);
        runDownloader();
        // The end of the last download saves the changes
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        String path = service.getItemPath(b);
        // Destroying the first service and clearing the registry makes the new service read
        // everything back from the saved file.
        controllers.remove(0).destroy();
        clearRegistry();

        AudioCacheService loaded = startService();
        loaded.selectCache("audio_cache.dat");
        runLoader();
        CacheItem itemA = loaded.getItem(a);
        assertEquals(CacheItem.CacheState.PAUSED, itemA.state);
        assertEquals(1234, itemA.progress);
        // A record read back from the file is not locked.
        assertFalse(itemA.locked);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem(b).state);
        assertTrue(loaded.isDownloaded(b));
        assertEquals(path, loaded.getItemPath(b));
        // c, recorded before any file was selected, was saved with the others.
        assertEquals(55, loaded.getItem(c).progress);
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = base + "a.mp3";
        List<String> downloaded = record("com.example.music.app.AudioCache.broadcast.DOWNLOADED", "com.example.music.app.extra.FROM_URI");
        service.selectCache("audio_cache.dat");
        runLoader();
        service.enqueueDownload(uri);
        // The selection moves to other.dat while the download of an audio_cache.dat item is still
        // pending.
        service.selectCache("other.dat");
        runDownloader();
        assertFalse(service.hasItem(uri));

        // Instead the downloader requested an AudioCacheUpdater start, which writes the result
        // into audio_cache.dat on disk.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();

        AudioCacheMap saved = AudioCacheLoader.readCache(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getItemPath(uri)).exists());
        assertEquals(Arrays.asList(uri), downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
