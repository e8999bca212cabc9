/*
 * Foreground playback service that owns one MediaPlayer at a time and a Playlist, handed to it by
 * bound screens or by the playlist managers through the static instance. PLAY resumes a paused
 * track or plays an index; for a playlist the service does not hold, it fires the request's load
 * intent and waits until onPlaylistLoaded posts the list to the main thread. Every track change
 * saves the old track's position to the bound cache service and restores the new one's. The player
 * is prepared asynchronously, and onPrepared seeks and starts it. Each state change is broadcast
 * locally and mirrored in the playlist and the foreground notification.
 */
package com.renremex.music.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The audio screens bind it (action START), hand
 * it their playlist and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells
 * them what happens through local broadcasts, and keeps each track's position in the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Action strings the screens put in their start intents; getPlayAction and the other getters
     * hand them out.
     */
    private static final String ACTION_PLAY = "com.renremex.music.wahyudev.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.renremex.music.wahyudev.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.renremex.music.wahyudev.audio.action.STOP";
    private static final String ACTION_NEXT = "com.renremex.music.wahyudev.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.renremex.music.wahyudev.audio.action.PREVIOUS";
    /**
     * Prefixes for extra and broadcast names, used as in EXTRA + "STATE".
     */
    private static final String EXTRA = "com.renremex.music.wahyudev.extra.";
    private static final String BROADCAST = "com.renremex.music.wahyudev.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which the playlist managers hand their new playlists to
     */
    private static AudioService instance;

    /**
     * Where the next track started begins, in ms; 0 means its kept position. Starting a track
     * clears it, and clears a setShouldResume(false) with it.
     */
    int resumePosition;
    /**
     * setShouldResume(false) makes the next track start at 0 whatever position is kept; play()
     * sets this back to true.
     */
    private boolean shouldResume = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only when the current track plays straight from its URI rather than from an asset or a
     * downloaded file.
     */
    private boolean streaming;
    /**
     * The position in ms that onPrepared seeks to, chosen in play().
     */
    private int startPosition;
    /**
     * The playlist and track of a PLAY request that wait for the playlist's manager to load it
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives; it matters only while pendingPlaylistId
     * is set.
     */
    private int pendingTrackIndex;
    private CacheController cache;
    private LocalBroadcastManager broadcastManager;
    /**
     * cache stays null until the binding arrives and after a disconnect, and every use checks for
     * that.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (CacheController) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Ends the wait for a pending playlist as a track that cannot be opened ends, when its
     * manager reports that it could not load it.
     */
    private final BroadcastReceiver loadFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself at once, so one failure report ends exactly one
            // wait.
            broadcastManager.unregisterReceiver(this);
            // A report that arrives after the playlist has loaded, or after another track has
            // started, finds no pending id and is ignored.
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                fail();
            }
        }
    };

    static void onPlaylistLoaded(Playlist loaded) {
        adoptLater(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        adoptLater(expanded);
    }

    /**
     * The managers call in from their worker threads; the playlist is taken over on the main one.
     */
    private static void adoptLater(final Playlist newPlaylist) {
        // Posting moves adoption onto the main thread, where the playback fields are used; the
        // instance check there covers a service destroyed in the meantime.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && newPlaylist != null) {
                    instance.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Plays the waiting track once its playlist arrives, or takes over a new instance of the
     * playlist it plays, keeping the item it plays current.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Case one: this is the playlist the service is waiting for, so it is adopted and
        // pendingTrackIndex is played.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist) && currentItem != null) {
            // Case two: a new instance of the playing list. The current item is looked up by full
            // match first, then by URI alone; if neither finds it, the old playlist stays.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                // The new list takes over the playback state, so screens that read it see the same
                // state.
                newPlaylist.playbackState = state;
                playlist = newPlaylist;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0; low importance posts the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed. Until the connection arrives,
        // cache is null, so tracks start at 0 and positions are not kept.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder holding this service, through which screens reach its public
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; during Preparing it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                keepPosition();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // The position is saved before the player is released, because keepPosition reads it
            // from the player.
            keepPosition();
            releasePlayer();
            // STOP also ends any wait for a playlist being loaded.
            pendingPlaylistId = null;
            setState(PlaybackState.Stopped);
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // play() checks the returned index, so a -1 from the playlist does nothing.
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            play(playlist.previous());
        }
        // The service is not recreated after being killed; screens start it again with a new
        // action.
        return START_NOT_STICKY;
    }

    private void onPlayRequest(Intent intent) {
        // A missing or negative index becomes 0.
        int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // This branch runs when the request names a list other than the held one, or when no list
        // is held; a request without an id always plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A download-and-play request for a list this service does not hold: show its title,
            // have the list's manager load it, and play once onPlaylistLoaded hands it over.
            keepPosition();
            releasePlayer();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            setState(PlaybackState.Preparing);
            String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            if (managerPrefix != null) {
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Unregistering first keeps the receiver from being registered twice when requests
                // come one after another.
                broadcastManager.unregisterReceiver(loadFailureReceiver);
                broadcastManager.registerReceiver(loadFailureReceiver, filter);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // If the sender has cancelled the PendingIntent, the wait is dropped and playback
            // stops without an error broadcast.
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                setState(PlaybackState.Stopped);
            }
        } else if (state == PlaybackState.Paused && playlist != null
                && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            // For the paused item, the existing player continues in place: PLAY with the same
            // index after PAUSE resumes at the paused position without preparing again.
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Every other case, including Paused with a different index, starts the track afresh.
            play(index);
        }
    }

    private void play(int index) {
        // An invalid index, such as -1 from the end of the list, leaves the current playback
        // untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old track's position is saved before its player is released, because keepPosition
        // reads it from that player.
        keepPosition();
        releasePlayer();
        // Another track starting ends the wait for a playlist being loaded
        pendingPlaylistId = null;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Worked: after setShouldResume(false) the track starts at 0; otherwise a resumePosition
        // of 30000 starts it at 30 s; otherwise it starts at the position kept in the cache, which
        // is 0 for a new track.
        startPosition = !shouldResume ? 0 : (resumePosition > 0 ? resumePosition : getKeptPosition(currentItem));
        // Both overrides apply to a single start only.
        resumePosition = 0;
        shouldResume = true;
        // Screens hear of the new track before its player exists, and getCurrentItem already
        // returns it.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        boolean hasTitle = currentItem.title != null && currentItem.title.length() > 0;
        // A track without a title shows its URI.
        setNowPlayingText(hasTitle ? currentItem.title : currentItem.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            // Three sources, checked in order: the asset in the playlist's folder, a downloaded
            // copy in the cache, or the URI itself as a network stream.
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder,
                // the uri itself is the asset path.
                AssetFileDescriptor afd = getAssets().openFd((folder != null && folder.length() > 0)
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else if (cache != null && cache.isDownloaded(currentItem.uri)) {
                // A downloaded track plays from the file path recorded for its URI.
                player.setDataSource(cache.getItemPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing goes out before prepareAsync, so the notification is up while the player
            // loads; onPrepared or onError follows.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source ends as an error broadcast that names the track.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position of 0 means playing from the start, so no seek is needed.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track starts from the beginning next time; the playlist picks what follows under
     * its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released before moving on, so play() can create a new one.
        releasePlayer();
        if (cache != null && currentItem != null) {
            cache.setItemProgress(currentItem.uri, 0);
        }
        // This is -1 when there is no playlist or nothing follows, and then playback stops.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next != -1) {
            play(next);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The Stopped state goes out before the message, which the screens would otherwise blank.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        // nowPlayingText names the failed track, as set by play() or by the PLAY request.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, nowPlayingText));
        broadcast(intent);
    }

    private int getKeptPosition(AudioItem item) {
        // Returns 0, a start from the beginning, while the cache service is not bound.
        return (cache != null) ? cache.getItem(item.uri).progress : 0;
    }

    private void keepPosition() {
        // Only a prepared, non-stream track has a position to keep; live streams always start
        // where the broadcast is.
        if (cache != null && isPrepared() && !currentItem.trackType.isStream()) {
            cache.setItemProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is cleared, so isPrepared turns false until a new player is prepared.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state for screens that read it from there.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcast(intent);
        // The service is in the foreground while preparing or playing. Pause leaves the foreground
        // but keeps the notification; stop removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        // A null text becomes empty, so broadcasts and the notification never carry null.
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping the notification opens the screen that owns the playlist: its id is that screen's
     * class name.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with request
            // code 0; FLAG_IMMUTABLE keeps receivers from changing the intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // The position is saved before the player is released, as for STOP.
        keepPosition();
        releasePlayer();
        broadcastManager.unregisterReceiver(loadFailureReceiver);
        unbindService(cacheConnection);
        // The static reference is cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * This replaces the playlist without touching the current player; the next play() uses the new
     * list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return Whether a track is ready: playing or paused
     */
    public boolean isPrepared() {
        // Preparing and Stopped count as not prepared, so position and duration read -1 in those
        // states.
        return player != null && (isPlaying() || isPaused());
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @return The position in the current track in ms, or -1 when none is ready
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The current track's length in ms, or -1 when none is ready
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // Screens are told the new position through POSITION_CHANGED.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
