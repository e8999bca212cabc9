/*
 * Wires a real AudioCacheService and AudioService into the application's bind lookup, and
 * registers fake media of LENGTH milliseconds for every asset and URL the lists use. Each playback
 * broadcast is recorded as a short string. Tests act through Audio604913's or Audio604916's views
 * and menus, or send start intents straight to onStartCommand, and move the main looper's clock so
 * the shadow players advance and finish. Start requests the app queues reach AudioService only
 * when deliver() hands them over; other intent services are run by hand.
 */
package com.renremex.music.wahyudev;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs, run from Audio604913's own views and menus through the bound AudioService
 * (MediaPlayer is Robolectric's shadow), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every fake track lasts 10000 ms, shown as 0:10; idling this long from any position ends the
     * track.
     */
    private static final int LENGTH = 10000;
    private static final String REMOTE = "http://example.com/audio/sample.mp3";
    private static final String[] URLS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
    private Application app;
    private AudioCacheService cache;
    private AudioService service;
    /**
     * The shadow of the newest player, set by the create listener, used to see which data source
     * the service opened.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Entries look like "STATE_CHANGED Playing", in the order received.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Cuts off receivers that earlier tests left before this test's receiver registers.
        AudioCacheTest.resetBroadcasts();
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to AudioCacheService with this intent get the created service's binder, so binds
        // from the app reach the same instance the tests read directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The AudioService binder is registered for an intent carrying the START action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.renremex.music.wahyudev.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        // An asset's descriptor differs on each opening; its offset names it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // ShadowMediaPlayer opens only sources with registered media info, so each asset and URL a
        // list may play is registered with a duration of LENGTH and no preparation delay.
        for (String asset : new String[]{"Audio604913/tone_a.wav", "Audio604913/tone_b.wav", "Audio604916/tone_d.wav",
                "Audio604916/tone_e.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                addMedia(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
            }
        }
        for (String url : new String[]{REMOTE, URLS[0], URLS[1], URLS[2]}) {
            addMedia(DataSource.toDataSource(url));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.renremex.music.wahyudev.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object extra = intent.getExtras() == null ? null : intent.getExtras().get(
                        "com.renremex.music.wahyudev.extra." + extraOf(intent.getAction()));
                // 38 is the length of "com.renremex.music.wahyudev.broadcast.", so only the short
                // action name is kept; an action without the looked-up extra is recorded bare, as
                // TRACK_CHANGED is below.
                heard.add(intent.getAction().substring(38) + (extra == null ? "" : " " + extra));
            }
        }, filter);
        idle();
    }

    private static String extraOf(String action) {
        // STATE_CHANGED is tested first, and NOW_PLAYING_TEXT_CHANGED does not end with it, so the
        // checks never overlap; TRACK_CHANGED and ERROR both fall to ERROR_MESSAGE.
        return action.endsWith("STATE_CHANGED") ? "STATE" : action.endsWith("TEXT_CHANGED") ? "NOW_PLAYING_TEXT"
                : action.endsWith("POSITION_CHANGED") ? "SEEK_POSITION" : "ERROR_MESSAGE";
    }

    private static void addMedia(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moving the looper clock is what advances playback: after idleFor(3500) a playing track
        // is at 3500 ms, shown as 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Hands the service the start requests made so far, as Android would.
     */
    private void deliver() {
        // Starts of other services are dropped; every AudioService start goes to onStartCommand
        // with startId 1, in queue order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private Audio604913 screen() {
        Audio604913 screen = Robolectric.buildActivity(Audio604913.class).setup().get();
        idle();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void drag(Audio604913 screen, int position) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag would, with fromUser true, which the tests
        // expect to move the service's position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        idle();
    }

    private void play(int index) {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // TRACK_INDEX picks a track of the service's current list.
        service.onStartCommand(play.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void seek(int position) {
        service.seekTo(position);
        idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle();
    }

    private void urlPlaylist() {
        Playlist.Builder builder = new Playlist.Builder("test.list", "test/list");
        builder.addResources(URLS, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"remote", "remote", "remote"});
        service.setPlaylist(builder.build());
    }

    /**
     * A download-and-play request for a track of Audio604913's list, as its row menu makes it.
     */
    private Intent playRequestFor913(int index, String title) {
        // The PendingIntent below wraps a LOAD request to Audio604913's manager for this file;
        // after such a request the tests find the manager's start queued.
        Intent load = Audio604913_PlaylistManager.createLoadIntent(app, "Audio604913_playlist.json");
        return new Intent("com.renremex.music.wahyudev.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", index)
                .putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_ID", Audio604913.class.getName())
                .putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio604913_PlaylistManager.getActionPrefix())
                .putExtra("com.renremex.music.wahyudev.extra.TITLE", title)
                .putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        Audio604913 screen = screen();
        // Row 1 is a local asset, so the service does not stream it.
        PlaylistScreenTest.rowView(screen, 1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        assertEquals("Tone B", text(screen, R.id.track_title));
        // The total time comes from the fake duration LENGTH.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idleFor(3500);
        assertEquals("0:03", text(screen, R.id.time_current));

        // A remote track the cache does not hold plays from its URL
        PlaylistScreenTest.rowView(screen, 2).performClick();
        deliver();
        assertTrue(service.isStreaming());
        // The newest player was given the URL itself.
        assertEquals(DataSource.toDataSource(REMOTE), lastPlayer.getDataSource());
        assertEquals("Example download", text(screen, R.id.track_title));

        // Once the cache holds it, from the cached file
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPath(REMOTE, cache.getCacheFilePath("sample.mp3"));
        map.setFlag(REMOTE, true);
        addMedia(DataSource.toDataSource(cache.getItemPath(REMOTE)));
        PlaylistScreenTest.rowView(screen, 2).performClick();
        deliver();
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getItemPath(REMOTE)), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theExpandableScreenPlaysItsExpandedRows() {
        ActivityController<Audio604916> controller = Robolectric.buildActivity(Audio604916.class).setup();
        Audio604916 screen = controller.get();
        // LOAD finds no file, so the screen asks for EXPAND
        runManagers916();
        PlaylistScreenTest.rowView(screen, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone D", text(screen, R.id.track_title));
        // The next button moves from Tone D to the following expanded row.
        click(screen, R.id.next);
        deliver();
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A refresh that ends after the screen has stopped hands the service the new list
        assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        // The screen is paused and stopped before the refresh's manager request runs, so the new
        // list reaches the service with no screen in front.
        controller.pause().stop();
        runManagers916();
        assertSame(Audio604916_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        // The current track survives the refresh: Tone E is still current in the new list.
        assertEquals("Tone E", service.getPlaylist().getCurrentItem().title);
    }

    private static void runManagers916() {
        // Each handled request may queue another, as EXPAND after a LOAD that found no file, so
        // the loop runs until none is left.
        for (Intent request; (request = AudioCacheTest.nextStarted(Audio604916_PlaylistManager.class)) != null; ) {
            Robolectric.buildIntentService(Audio604916_PlaylistManager.class, request).create().handleIntent();
            idle();
        }
    }

    @Test
    public void pauseResumeSeekNextPreviousTrackEndAndStopFromTheControls() {
        Audio604913 screen = screen();
        PlaylistScreenTest.rowView(screen, 0).performClick();
        deliver();
        idleFor(2000);
        click(screen, R.id.pause);
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        // Resuming continues from the pause, after at least the 2000 ms played.
        assertTrue(service.getCurrentPosition() >= 2000);

        drag(screen, 6000);
        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(screen, R.id.time_current));

        click(screen, R.id.next);
        deliver();
        assertEquals("Tone B", service.getCurrentItem().title);
        click(screen, R.id.prev);
        deliver();
        assertEquals("Tone A", service.getCurrentItem().title);

        // At its end the track gives way to the next one
        idleFor(LENGTH);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));

        // The row menu pauses and stops the row that plays
        PlaylistScreenTest.rowView(screen, 1).performClick();
        deliver();
        PlaylistScreenTest.chooseRowEntry(screen, 1, 16);
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        PlaylistScreenTest.chooseRowEntry(screen, 1, 17);
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachTheService() {
        Audio604913 screen = screen();
        PlaylistScreenTest.rowView(screen, 0).performClick();
        deliver();
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With one-track repeat, the end of Tone A starts Tone A again.
        idleFor(LENGTH);
        assertEquals("Tone A", service.getCurrentItem().title);

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The repeat mode chosen from the menu is also saved, by its enum name, in the activity's
        // preferences.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.renremex.music.wahyudev.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called so the menu reflects the modes just changed.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void playingRunsInTheForegroundWithANotificationThatOpensTheScreen() {
        Audio604913 screen = screen();
        PlaylistScreenTest.rowView(screen, 0).performClick();
        deliver();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel the notification names must have been created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio604913.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(screen, R.id.pause);
        deliver();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void positionsAreKeptOnPauseAndStopResumedAndResetFromTheRowMenu() {
        Audio604913 screen = screen();
        // The cache keys the asset track by its file name, not by a URL.
        String uri = "tone_a.wav";
        PlaylistScreenTest.rowView(screen, 0).performClick();
        deliver();
        drag(screen, 4000);
        click(screen, R.id.pause);
        deliver();
        // The pause stores the 4000 ms dragged to as the track's progress in the cache.
        assertEquals(4000, cache.getItem(uri).progress);
        click(screen, R.id.play);
        deliver();
        idleFor(1000);
        int left = service.getCurrentPosition();
        // 4000 ms plus at least 1000 ms of play.
        assertTrue(left >= 5000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        // Stop stores the exact position reached.
        assertEquals(left, cache.getItem(uri).progress);

        // Play starts the stopped track where it was left
        click(screen, R.id.play);
        deliver();
        assertEquals(left, service.getCurrentPosition(), 100);

        PlaylistScreenTest.chooseRowEntry(screen, 0, 18);
        assertEquals(0, cache.getItem(uri).progress);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aPlayRequestForAnotherListLoadsItThenPlays() throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The list is saved under the file name the manager's LOAD request reads, with the id the
        // play request names.
        builder.path = "Audio604913/playlist_1044594_893052_604913";
        builder = builder.fromResources(app, R.array.Audio604913_track_files, R.array.Audio604913_track_titles,
                R.array.Audio604913_track_descriptions, R.array.Audio604913_track_types);
        builder.id = Audio604913.class.getName();
        new Playlist.PlaylistFile(builder.build()).saveToFile(app, "Audio604913_playlist.json");
        urlPlaylist();
        // The current list is test.list, not Audio604913's, so the request must load the other
        // list first.
        service.onStartCommand(playRequestFor913(1, "Loading B"), 0, 1);
        idle();
        // Until the list is loaded, the request's TITLE is shown and the old list stays current.
        assertEquals("Loading B", service.getNowPlayingText());
        assertEquals("test.list", service.getPlaylist().id);

        Intent request = AudioCacheTest.nextStarted(Audio604913_PlaylistManager.class);
        Robolectric.buildIntentService(Audio604913_PlaylistManager.class, request).create().handleIntent();
        idle();
        assertEquals(Audio604913.class.getName(), service.getPlaylist().id);
        // Index 1 of the loaded list is Tone B.
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnErrorOnTheScreen() {
        // Opening REMOTE now throws, so tapping its row ends stopped, with the error text in place
        // of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        Audio604913 screen = screen();
        PlaylistScreenTest.rowView(screen, 2).performClick();
        deliver();
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Example download"), text(screen, R.id.track_title));
    }

    @Test
    public void stateChangesAreBroadcastInOrder() {
        urlPlaylist();
        play(1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard);
        assertTrue(service.isPrepared());
        heard.clear();
        seek(2500);
        send(service.getPauseAction());
        // A second pause while paused broadcasts nothing: only one Paused appears below.
        send(service.getPauseAction());
        // Playing the paused track again only resumes it, with no TRACK_CHANGED or Preparing.
        play(1);
        send(service.getStopAction());
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 2500", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "STATE_CHANGED Stopped"), heard);
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void timesFormatAsMinutesAndSecondsOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }

    @Test
    public void positionsResumeUnlessToldOnceNotToAndFinishedTracksStartOver() {
        urlPlaylist();
        cache.setItemProgress(URLS[0], 3000);
        // setShouldResume(false) skips the stored 3000 ms for one start only; the next start of
        // the same track resumes at 2000.
        service.setShouldResume(false);
        play(0);
        assertEquals(0, service.getCurrentPosition());
        seek(2000);
        send(service.getStopAction());
        play(0);
        assertEquals(2000, service.getCurrentPosition());
        send(service.getStopAction());

        // Setting resumePosition directly makes the next start begin at 7000 rather than at the
        // stored 2000.
        service.resumePosition = 7000;
        play(0);
        assertEquals(7000, service.getCurrentPosition());
        idleFor(LENGTH);
        assertEquals("B", service.getCurrentItem().title);
        // A track that played to its end has its stored position reset to 0, so it starts over.
        assertEquals(0, cache.getItem(URLS[0]).progress);

        // A live stream keeps no position
        Playlist.Builder builder = new Playlist.Builder("radio", "radio");
        builder.addResources(new String[]{URLS[2]}, new String[]{"R"}, new String[]{""}, new String[]{"stream"});
        service.setPlaylist(builder.build());
        play(0);
        // 4000 ms of a stream's play followed by a pause still store no position.
        idleFor(4000);
        send(service.getPauseAction());
        assertEquals(0, cache.getItem(URLS[2]).progress);
    }

    @Test
    public void aRowPickedUnderShuffleStartsARunThroughEveryTrack() {
        // Registered so a track played from this URL can be opened; the screen's list has four
        // tracks, as the count of reached indexes expects.
        addMedia(DataSource.toDataSource("http://example.com:8000/live"));
        Audio604913 screen = screen();
        click(screen, R.id.indicator_shuffle);
        int picked = 0;
        for (int run = 0; run < 2; run++) {
            // The second run is picked on the track that ended the first, the last of its order
            PlaylistScreenTest.rowView(screen, picked).performClick();
            deliver();
            HashSet<Integer> reached = new HashSet<>(Arrays.asList(picked));
            // Three nexts after the picked row must visit four different indexes, each track once.
            for (int i = 1; i < 4; i++) {
                click(screen, R.id.next);
                deliver();
                picked = service.getPlaylist().getCurrentIndex();
                reached.add(picked);
            }
            assertEquals(4, reached.size());
        }
    }

    @Test
    public void aPlayRequestWhoseListCannotBeLoadedEndsStoppedWithTheError() {
        // Audio604913's list is never saved, so its manager finds no file
        service.onStartCommand(playRequestFor913(2, "Example download"), 0, 1);
        idle();
        // The service waits in Preparing while the list load is pending.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        Intent request = AudioCacheTest.nextStarted(Audio604913_PlaylistManager.class);
        Robolectric.buildIntentService(Audio604913_PlaylistManager.class, request).create().handleIntent();
        idle();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last broadcast is the ERROR, carrying the unable-to-play text for the request's
        // title.
        assertEquals("ERROR " + app.getString(R.string.error_unable_to_play, "Example download"),
                heard.get(heard.size() - 1));
    }

    @Test
    public void aPositionKeptOnPauseSurvivesANewCacheServiceLoadingTheFile() {
        Audio604913 screen = screen();
        PlaylistScreenTest.rowView(screen, 0).performClick();
        deliver();
        drag(screen, 2545);
        click(screen, R.id.pause);
        deliver();
        // The cache service saves what changed when it ends, as when the app's process goes
        cache.onDestroy();
        Intent save = AudioCacheTest.nextStarted(AudioCacheSaver.class);
        assertNotNull(save);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        AudioCacheTest.clearRegistry();
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.selectCache("audio_cache.dat");
        AudioCacheTest.runLoader();
        // 2545 ms, set by the drag before the pause, is read back from the file.
        assertEquals(2545, loaded.getItem("tone_a.wav").progress);
    }
}
