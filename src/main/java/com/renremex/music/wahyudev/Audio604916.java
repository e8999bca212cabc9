/*
 * Runs an audio playlist screen driven by a bound AudioService and a bound AudioCacheService.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes
 * both, so the playlist, audioService and audioCacheService fields are the state the handlers
 * share. The playlist is either built at once from string-array resources or requested from the
 * playlist manager service, whose LOADED or EXPANDED broadcast installs it, syncs it into the
 * player and redraws the list. Row clicks, buttons and context menus mostly become start intents
 * or direct calls on the bound services, and background lookup tasks fill the track info dialog.
 */
package com.renremex.music.wahyudev;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself three times to the PlaylistAdapter constructor in refreshPlaylistView, so row
 * clicks and row context menus come back here, while onCreate wires the player buttons to onClick.
 */
public class Audio604916 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter
        .ItemContextMenuListener {

    /**
     * Used to identify dialog indicating track info
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used to identify dialog indicating that track info is being loaded
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code used when asking the user for the write settings permission
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Whether to retain some of the class's instance state between activity restarts caused by
     * orientation changes
     */
    private static boolean retainInstanceStateBetweenRotation = true;
    /**
     * Helper used in the initialization of this class
     */
    private static AndromoActivity.ReachabilityHelper helper = new AndromoActivity.ReachabilityHelper();
    /**
     * The toolbar color
     */
    private int toolbarColor;
    /**
     * Handle to track info dialog's view
     */
    private View trackInfoView;
    /**
     * Track info view's current scroll value
     */
    int trackInfoScrollY;
    /**
     * The track info dialog's title and text views' values
     */
    String trackInfoTitle;
    /**
     * showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides those
     * three sections after a lookup; they hold text only if a restored bundle brought some back.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line status, listener and bitrate summary built by showTrackInfo, or an
     * empty string when no metadata came back, which hides the Shoutcast section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The AudioItem we are loading info about, or null otherwise
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The task loading track info, or null otherwise
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * The broadcast receiver for receiving messages from AudioService
     */
    private Audio604916.AudioServiceReceiver audioServiceReceiver;
    /**
     * The broadcast receiver for receiving messages from SetRingtoneService
     */
    private Audio604916.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The broadcast receiver for receiving messages from PlaylistManager
     */
    private Audio604916.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * AudioCacheService message receiver
     */
    private Audio604916.AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcast manager object
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last stream URI that gave no track info, kept across device rotations
     */
    private volatile String lastBadStreamUri;
    /**
     * Cache sync with AudioService task
     */
    private Audio604916.CacheSyncTask cacheSync;
    /**
     * Whether playlist contents will be auto-updated
     */
    private boolean playlistExpandable;
    /**
     * The index of the track to auto-play when the service connects
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whether we are waiting for the service to connect before auto-playing the first track
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * RecyclerView instance
     */
    protected RecyclerView recyclerView;
    /**
     * Recycler view's Layout Manager instance
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The following fields hold information that needs to be restored across orientation changes
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before refreshMenuItem exists, so onCreateOptionsMenu
     * can start the spinner later; it is kept in the saved state so a rotation during expansion
     * brings the spinner back.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist can be expanded, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Flag indicating that we are showing track info
     */
    boolean showingTrackInfo;
    /**
     * Handle to the current playlist
     */
    private Playlist playlist;
    /**
     * Set to null in the cache connection's onServiceDisconnected.
     */
    private CacheController pendingCache;
    /**
     * Components of the User interface
     */
    private SeekBar seekBar;
    /**
     * currentTimeView and totalTimeView are found on first use by setCurrentTimeText and
     * setTotalTimeText and then cached; null means not looked up yet or absent from the layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by playTrack and onStop so the next setTrackTitle looks it up again;
     * updateSeekBarState also treats a null value as a reason to reload the title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Context menu group and track index of a pending ringtone request
     */
    private int pendingPermissionType = -1;
    /**
     * Both are -1 when no request is waiting. The permission flow resets the pair together once it
     * finishes, is denied or is cancelled, so a later result cannot replay an old request.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The below tint values will be changed by onToolbarSwatchReady
     */
    private int activeTint = 0xdfffffff; // An active text and icon color
    /**
     * Both start as white with alpha 0xdf (223 of 255, about 87% opaque) until applyThemeColors,
     * called from onCreate and onToolbarSwatchReady, replaces them.
     */
    private int inactiveTint = 0xdfffffff; // An inactive text and icon color
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and the receivers
     * compare it with the no_track string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack uses a
     * false value as its cue to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a later onStart does not bind a second time while the
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean bindingStarted = false;
    /**
     * The audio service instance, or null if not active
     */
    private AudioService audioService;
    /**
     * Holds bindService's return value, so it turns true as soon as the bind is accepted, before
     * the connection arrives; onStop unbinds whenever it is true.
     */
    private boolean cacheServiceBound;
    /**
     * The audio cache service instance, or null if not active
     */
    private AudioCacheService audioCacheService;
    /**
     * The play and pause buttons are found lazily and cached; updatePlayPauseButtons keeps exactly
     * one of them visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name switch
     */
    int appName = -1;
    /**
     * Each of these flags gates both whether onCreateRowContextMenu adds its entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu, separately from the share entry of
     * the row context menu.
     */
    private boolean shareButtonEnabled = true;
    /**
     * Flipped by the blinker's runnable on each tick; it holds the visibility the next tick will
     * apply to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Handler for UI thread to use to post on the player connection callback
     */
    private final Handler handler = new Handler();
    /**
     * Last screen rotation
     */
    private int lastRotation = -1;
    /**
     * Bound in onStart and by playTrack, unbound in onStop; its callbacks arrive on the main
     * thread, so they can touch views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * After the service is bound, initialize the UI and start audio playing if
         * we are auto-playing the first track
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef is read with get(), so audioService can come out null; the later steps in
            // this callback check it before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Update the play/pause buttons and time/title display
            updateSeekBarState();

            // If audio is paused, blink the time display
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The Paused branch of AudioServiceReceiver fires only on a state change, so this
                // start makes a screen opened onto already-paused audio blink as well.
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Make sure the current playlist matches the service's
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist equal to ours, holds a
                // non-empty different one (left alone so it keeps playing), or holds none or an
                // empty one, in which case ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the service's own object replaces the local playlist and the
                    // adapter's, so later setCurrentIndex and shuffle calls act on the playlist
                    // that is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // prefer to work with the service's playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                }
                // Start the selected track
                if (autoPlayTrackIndex >= 0) {
                    // autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra. It
                    // is consumed once and reset so a reconnect does not restart the track;
                    // refreshPlaylistView consumes it the same way if the playlist arrives after
                    // the connection.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // Start the first track if we are auto-playing
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the shuffle and repeat button icons based on the current playlist
            updateShuffleIcon(getCurrentShuffleMode());
            // Both getters read the saved preference first, and that preference defaults to
            // SEQUENTIAL or OFF whenever the preferences file exists, so the playlist and service
            // fallbacks are reached only when getPlayerPrefs returns null.
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // binds again when serviceBound is false while audioService is still set.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * After the service is bound, select and merge the cache files
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its reference before
            // the cache files are selected and merged.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // audio_cache.dat is selected first and this activity's Audio604916_cache.dat is then
            // merged into it, before the sync task below reconciles the playlist's items with the
            // records.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604916_cache.dat");
            // The task reads the activity through its activity field, so that field must be set
            // before execute; onStop cancels the task and the cache LOADED broadcast replaces it.
            cacheSync = new CacheSyncTask();
            cacheSync.activity = Audio604916.this;
            cacheSync.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any existing pending operation is now invalid
            pendingCache = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible; stopBlinking stops the ticks
     * and forces the view back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself through seekBar.postDelayed every 1000 ms while the service reports
     * playing; it stops once playback stops or the seek bar or service is gone, and
     * updateSeekBarState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update the current position display once per second
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 is treated as no position: the bar receives -1, which SeekBar clamps to
                    // 0, and the text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // A single check per tick decides whether another update is posted, so the
                    // chain ends by itself one second after playback stops.
                    if (audioService.isPlaying()) {
                        // If still playing, keep scheduling updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds and returns the "now playing" text.
     *
     * @param item The item to use in the text build
     *
     * @return The now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so an item with neither title nor URI still yields the listening_to text
        // formatted with an empty string rather than an empty result.
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlaying = item.title;
                // Parts are joined with a comma inside one pair of parentheses in album, artist,
                // year order, skipping blanks. Example: title Song, no album, artist Band, year
                // 1999 gives Song (Band, 1999); with none of the three the text stays Song.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Append the item's URI for web links
                if (item.isWebLink()) {
                    // Only titled web links get their URI appended after a space; an untitled item
                    // falls to the branch below and shows its URI alone.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        // The assembled text is formatted into the listening_to string resource, so the result is
        // never just the bare title.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shows track information to the user.
     *
     * @param item The audio item for the track
     * @param info Track information
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task reference and pending item are cleared at once on the calling thread, before
        // the UI work is posted, so an instance-state save in between no longer records a lookup
        // in progress.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
        // Dismiss the progress dialog and show the track info
        if (null != handler) {
            // All dialog work is posted to the main-thread handler, so this method behaves the
            // same whether a lookup callback calls it or the asset path posts it.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one and onPrepareDialog starts a new lookup the next time it
                    // is shown.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // empty() is compared by reference because the error paths pass exactly that
                    // object. With real metadata, title Radio One and song title Track A give
                    // Radio One, a blank line, then Track A; the Shoutcast text reads online for
                    // any non-zero status, then listener, peak, maximum and bitrate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // New lines for the track info
                        String newline = System.getProperty("line.separator");
                        // Set various text fields with the results
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline +
                                newline + info.getSongTitle() : item.title;
                        // Shoutcast info
                        trackInfoShoutcast =
                                getString((info.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        // No metadata: just show the title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty strings on both branches, so
                    // onPrepareDialog hides those three sections after every lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Append any description text
                    trackInfoDescription = item.description;
                    // A new lookup opens at the top; onPrepareDialog scrolls to this value, and
                    // onSaveInstanceState updates it while the dialog is showing.
                    trackInfoScrollY = 0;
                    //  Display the dialog
                    showingTrackInfo = true;

                    // showingTrackInfo is set first because onPrepareDialog fills the dialog's
                    // views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream lookup that gave no metadata is not tried again for this URI.
                    if (info == ShoutcastInfo.empty() && item.trackType.isStream() && isNewTrackInfoUri(item.uri)) {
                        // Only one URI is remembered, so a second stream without metadata replaces
                        // the first, which is then looked up again on its next request.
                        lastBadStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets a ringtone after making sure the storage permission is granted.
     *
     * @param type       Context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param trackIndex Index of the track in the playlist
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The request is stored before any branch because the rationale dialog's buttons and
        // onRequestPermissionsResult need it after this method has returned.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Check if we have the correct permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we request or just tell what the permission was for?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, a dialog explains first, and only its
                // OK button goes on to the permission request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type (1, 2 or 3) doubles as the request
                                        // code, which onRequestPermissionsResult switches on to
                                        // pick the ringtone type.
                                        ActivityCompat.requestPermissions(Audio604916.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    // The negative button shares this listener and lands here,
                                    // dropping the pending request in the same way as a cancel.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No need to tell the user anything - just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Have permission, do the thing!
            switch (type) {
                // Type to RingtoneManager constant: 1 ringtone, 2 notification, 3 alarm; any other
                // value sets nothing but still clears the pending pair below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // With the permission already granted the work is started synchronously, so the
            // pending pair can be cleared right away.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that PlaylistManagerReceiver handles; callers pass 86,400,000 ms (24 hours) or 0 as the
     * maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.LOAD", null,
                this, Audio604916_PlaylistManager.class);
        loadIntent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604916_playlist.json");
        loadIntent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Applies the mode to the local playlist and to the service's, persists it and refreshes the
     * icon; choosing SHUFFLE reshuffles even when shuffle was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's copy is reshuffled only when its order differs from the
                    // just-shuffled local playlist, so two playlists that already share an order
                    // are not shuffled apart.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode's enum name is stored under PLAYLIST_MODE, which getSavedShuffleMode reads back
        // with valueOf; commit writes synchronously before returning.
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * plain shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update the shuffle icon
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode call rather than
     * by editing its playlist, and the local playlist is updated separately.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored under REPEAT_MODE as the enum name, which getSavedRepeatMode reads back
                // with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ by tint; ONE_TRACK switches to
     * the repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update the repeat icon
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks if a stream URI is different than the last one that gave no track info
     *
     * @param uri The stream URI
     *
     * @return {@code true} if the URI is new, {@code false} otherwise
     */
    private boolean isNewTrackInfoUri(String uri) {
        // A null input is never new; any other string is new unless it equals lastBadStreamUri.
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * Checks whether the cache file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // answer comes from the file system at the path the service reports. CacheSyncTask calls
        // this from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; cancelling the
        // dialog, for example with back, goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Updates the play and pause buttons so that when audio is playing,
     * only the pause button appears, and when audio is not playing, only
     * the play button appears.
     *
     * @param playing {@code true} if audio is playing, {@code false} otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the "paused" icon only if audio is actually playing
        playing = (playing && isCurrentPlaylistPlaying());

        // When both buttons exist, exactly one is visible afterwards. Example: playing is true but
        // the service is on another playlist, so the play button shows and pause is hidden.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * First step of a two-step chain: the system write-settings screen opens, then
     * onActivityResult rechecks canWriteSettings and calls setRingtoneWithPermission, which may in
     * turn ask for storage permission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // show a dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.renremex.music.wahyudev"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A common method for showing toasts (Audio604916 side)
     *
     * @param text The text message to show
     */
    private void showToast(String text) {
        // Null or empty text shows nothing; one Toast is created lazily and reused, so each
        // message replaces the text of the same toast instead of creating another.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the player's UI colors to the specified theme.
     *
     * @param color The desired theme color, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's primary color; because opaque white 0xFFFFFFFF is also
        // -1 as an int, it cannot be passed as a literal color. With no toolbar theme attribute,
        // activeTint keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }
        // inactiveTint defaults to activeTint and becomes the theme's secondary color only when a
        // toolbar theme exists.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start from the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon set the tint that matches their current mode when they next run.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, then a phone service for the ringtone type only; each failure shows a long toast
        // naming the problem.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Use a SetRingtoneService to set the system ringtone asynchronously
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService does the work asynchronously from the item, the
                        // playlist's asset folder and the RingtoneManager type, and reports back
                        // with a RINGTONE_SET or ERROR broadcast.
                        ringtoneIntent.putExtra(
                                "com.renremex.music.wahyudev.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "com.renremex.music.wahyudev.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        ringtoneIntent.putExtra(
                                "com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        // Can't set a ringtone without a phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The index is set on the local playlist even when no service is available, so the row still
     * becomes current; nothing is sent to the player unless both the adapter item and audioService
     * exist.
     */
    private void playTrack(int trackIndex) {
        // Update the current track and grab the selected item via the adapter
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter supplies the item; a null adapter or item skips all the service steps below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Make sure the current playlist matches the service's
        if (item != null && audioService != null) {
            // The service is given this playlist before the PLAY intent so TRACK_INDEX is read
            // against the same order the user clicked in.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null; // So it will get re-initialized
            // Update the play/pause buttons and time/title display
            if (!serviceBound) {
                // Reached with serviceBound false after onServiceDisconnected, which keeps the old
                // audioService reference; the same PLAY intent is used to bind again, and
                // onServiceConnected then refreshes the display.
                bindingStarted = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Shows the current time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the title even if the view is missing, so the saved state and the
        // no_track comparisons in the receivers still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts the three RingtoneManager types that setRingtone uses; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * The manager takes the playlist skeleton from the static setLoadedPlaylist slot and fills it
     * from the four string-array resources; the PLAYLIST_EXPANDED handler later reads the result
     * back with getLoadedPlaylist.
     */
    private void expandPlaylist() {
        // Expand and save the playlist
        Intent intent = new Intent("com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604916_PlaylistManager.class);
        // Set the expanded playlist as the loaded playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio604916/playlist_1044594_893052_604916";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        // The id is the activity's class name, the same id the resource-built playlist in onCreate
        // gets.
        builder.id = getClass().getName();
        Audio604916_PlaylistManager.setLoadedPlaylist(builder.build());
        // Expand using string array resources
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604916_track_files);
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio604916_track_titles);
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio604916_track_descriptions);
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio604916_track_types);
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604916_playlist.json");
        // Asks the manager to write Audio604916_playlist.json after expanding; the EXPANDED
        // handler, unlike the LOADED one, does not call savePlaylistToFile.
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the spinner until expansion is done
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved scroll position, then runs a pending auto-play once both playlist and service
     * exist.
     */
    private void refreshPlaylistView() {
        // Refresh the playlist window contents
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604916));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Start the selected track
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track is started only if the service is stopped, or paused on a different
                // playlist; paused on this playlist keeps its place. The request is consumed
                // either way. Example: index 4 requested while this playlist is paused leaves
                // playback alone and resets the index to -1.
                if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistMatch)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            // Start the first track if we are auto-playing
            else if (autoPlayPending) {
                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this is the same test as above: stopped, or paused
                // on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistMatch) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses one named file, unlike restoreListPosition and saveListPosition, which use
     * getPreferences and so a file keyed to this activity's class.
     */
    private SharedPreferences getPlayerPrefs() {
        // Prefs are shared by all activities in this package
        return getSharedPreferences("com.renremex.music.wahyudev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the local playlist, then the service, then OFF. Because
     * getSavedRepeatMode defaults to OFF whenever preferences exist, the later fallbacks run only
     * when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        // Get repeat mode from the saved preference, if possible
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            // Next try to get it from the current playlist or service playlist
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getCurrentRepeatMode, ending at SEQUENTIAL, and the saved value wins whenever
     * the preferences exist.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Get shuffle mode from the saved preference, if possible
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            // Next try to get it from the current playlist or service playlist
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant; setRepeatMode writes mode.name(), so the values it stores round-trip.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws for a stored name
            // that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private void restoreListPosition() {
        int index = 0;

        // getPreferences is per activity class, so listIndex belongs to this screen; with nothing
        // saved the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the state of the list
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Save the current list position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, such
            // as an empty list or a row taller than the view, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current index are written alongside the list
                    // position in the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * @return Whether the playlist currently loaded is the one the audio service is using
     */
    private boolean isCurrentPlaylistPlaying() {
        // Most UI reactions are gated on this: the service receiver drops broadcasts, the seek bar
        // and buttons are reset, and prev and next act on the local playlist when it is false.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks to see if we have permission to write settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; below it the permission is assumed, so the
        // ringtone flow goes straight to the storage step.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Test if the phone has a phone service or not
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        // PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet; with no
        // TelephonyManager at all the method answers true.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Test if the external storage is mounted or not
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_RO and fails this
        // test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation
     */
    private void startRefreshAnimation() {
        // With no menu item, the request is recorded in startProgressWhenReady and replayed in
        // onCreateOptionsMenu. With one, the flag is cleared because the animation is running.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Menu item needs to be created and animation started
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // startProgressWhenReady is cleared even without a menu item, cancelling a start that
        // onCreateOptionsMenu would otherwise replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the play/pause buttons and time/title display
     */
    private void updateSeekBarState() {
        // get the seek bar object
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop sets it to null; without one in
        // the layout nothing else here runs.
        if (seekBar != null) {
            // Enabled only when the service plays this playlist; the else branch resets the
            // displays to the no_track state, stops blinking and redraws the rows.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Before the player is prepared only the progress is zeroed; duration, title and
                // times wait for a later call such as the one the Playing broadcast makes.
                if (audioService.isPrepared()) {
                    // Set up the seek bar for the current track
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, nothing was shown yet,
                    // or it shows no_track, so a stream title or error message set by a broadcast
                    // stays on screen.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    // A duration of -1 shows 0:00; the same value was already used as the bar's
                    // maximum above.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-per-second progressUpdater chain, which stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        // Display the current time and update periodically
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Reset the progress bar
                    seekBar.setProgress(0);
                }
                // Let the user adjust the position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Update the time display based on the user's seek position
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act; setProgress calls from the updater and the
                        // receivers arrive with fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            // If this playlist is playing, seek to the new position
                            if (isCurrentPlaylistPlaying()) {
                                // The player seeks only while this playlist is current, but the
                                // time text follows the thumb either way.
                                audioService.seekTo(progress);
                            }

                            // Update the time text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Enable the play and pause button
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Reset the progress bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Enable the play and pause button
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist to disk in its current order
     */
    private void savePlaylistToFile() {
        // The playlist travels through the manager's static setLoadedPlaylist slot rather than the
        // intent; PlaylistManagerReceiver ignores the PLAYLIST_SAVED broadcast that follows.
        Intent intent = new Intent("com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.SAVE", null,
                this, Audio604916_PlaylistManager.class);
        intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604916_playlist.json");
        Audio604916_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes the given playlist on to the audio service, keeping the current track when
     * the service plays an equivalent playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with no service playlist the new
        // one is handed over directly below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // Compares with the playlist field, which both receivers set to newPlaylist just
                // before calling; when they match, the index work is skipped and only the playback
                // state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist leaves the service untouched, so whatever it plays
                    // keeps playing and does not receive the new playlist here.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused as a number while it still points at the
                    // service's current item; otherwise the item is searched for in the new
                    // playlist by equality, then by URI. Example: service at index 2 on item A
                    // sets 2; service at -1 with item A at position 5 of the new list sets 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            // Check the path, too
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copy the current playlist state to the new one
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist reaches the service with the service's playback state copied onto
            // it and the resume position cleared.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void stopBlinking() {
        // The time view is forced visible after stopping because the blinker may have hidden it
        // mid-cycle; without a looked-up view the blinker is left running.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when the user clicks on a row in the RecyclerView view
     *
     * @param position The position of the view that was clicked
     */
    @Override
    public final void onRowClick(int position) {
        // Ignore clicks outside the playlist, otherwise play the track
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Called when a context menu needs to be created
     *
     * @param menu     Menu to show
     * @param position The position of the view that was clicked
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, which onContextItemSelected
        // reads back: groups 1 to 3 set sounds, 4 shares, 6 shows track info (Menu.FIRST is 1),
        // and 11 to 19 are the cache and playback entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Create a context menu for the specified track
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header instead.
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone service, where setRingtone
            // would refuse the ringtone type anyway.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string
                        .audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string
                        .audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string
                        .audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string
                        .audio_context_menu_share);
            }

            // The cache entries: each one only where its choice applies to the row
            if (item != null) {
                // Without a bound cache service the record is CacheItem.empty(), and its state,
                // flags and progress drive the tests below.
                CacheItem cached = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // current requires the service to be on this playlist with this row as the current
                // index; playing and paused both build on it.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // Remote items that are not live streams are the ones that can be downloaded.
                boolean downloadable = item.isRemote() && !item.trackType.isStream();
                // Example: a remote file with no record while idle gets groups 11, 12 and 14, plus
                // 19 when the cache service is unbound; a queued or downloading record gets 13
                // instead of 11 and 12.
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.cache_menu_cancel_download);
                } else if (downloadable && !cached.locked) {
                    menu.add(11, position, Menu.NONE, R.string.cache_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.cache_menu_download);
                }
                // Exactly one of pause (16), play downloaded (15) or play (14) is added, in that
                // order of preference.
                if (playing) {
                    menu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
                } else if (cached.locked) {
                    menu.add(15, position, Menu.NONE, R.string.cache_menu_play_download);
                } else {
                    menu.add(14, position, Menu.NONE, R.string.cache_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, position, Menu.NONE, R.string.cache_menu_stop);
                }
                // Reset position needs the player service and appears for the current track or for
                // a record with saved progress above 0.
                if (audioService != null && (playing || paused || cached.progress > 0)) {
                    menu.add(18, position, Menu.NONE, R.string.cache_menu_reset_position);
                }
                // Without the bound service the record is unknown, and DELETE goes by start intent
                if (cached.locked || (downloadable && audioCacheService == null)) {
                    menu.add(19, position, Menu.NONE, R.string.cache_menu_delete_download);
                }
            }
        }
    }

    /**
     * Returns the Activity title to use for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604916_activity_title);
    }

    /**
     * Returns the Activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Used to determine if we support a custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the string-array whose items specify the activity classes in the app's nav drawer.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The navigation drawer's activity classes come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Activities that offer a detail view should override this and return true.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * If the activity has a Toolbar, override this and return true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is read again with canWriteSettings to
        // decide between retrying and dropping the request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Retry the operation if we have permission, otherwise just remove any
            // pending operation
            if (canWriteSettings()) {
                // The retry continues at the storage-permission step with the stored type and
                // index.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts from its current index
                // (0 without a playlist), so pressing play while the service holds another
                // playlist switches it to this one.
                if (audioService != null) {
                    // Make sure the current playlist matches the service's
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", startIndex);
                    // PLAYER_TYPE 0 is the same value that onStart and the download-and-play
                    // intent send.
                    serviceIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Go to the previous track via the player if it runs this playlist
                if (isCurrentPlaylistPlaying()) {
                    // With this playlist playing, the service moves to the previous track;
                    // otherwise the else branch only moves the local current index and redraws the
                    // rows, starting nothing.
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Go to the next track via the player if it runs this playlist
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);

                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the effective mode
                // getCurrentShuffleMode returns, with a toast confirming the new state.
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // confirming toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a context menu is selected
     *
     * @param item Menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateRowContextMenu stores the row position as the item id; an id of -1 is left to
        // the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.FIRST: {
                // Each sound type must first pass the write-settings check, then
                // setRingtoneWithPermission handles storage; the number passed (1, 2 or 3) selects
                // ringtone, notification or alarm.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        // let's request permission.
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 1: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        // let's request permission.
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 2: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        // let's request permission.
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 3: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // Falls back to listening_to with the app name when the built text is
                            // empty; the share intent is started directly, without a chooser.
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, appName));
                            }
                            intent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 5: {
                // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // The lookup itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrackInfoItem.
                        this.pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            case 11: {
                // Cache and play the selected item
                if (playlist != null) {
                    AudioItem dstItem = playlist.getItem(position);
                    if (dstItem != null && dstItem.isRemote() && !dstItem.trackType.isStream()) {
                        // Two IdGenerator codes keep this PendingIntent and the playlist-load one
                        // distinct; with flags 0, a PendingIntent matching an existing one in
                        // intent and request code would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist dstPlaylist = playlist;
                        String dstTitle = dstItem.title;
                        // This PLAY intent is not started now: it is wrapped so the cache service
                        // can fire it after the download, carrying the track index, playlist id,
                        // manager action prefix, title and a PendingIntent that loads the
                        // playlist.
                        Intent playIntent =
                                new Intent("com.renremex.music.wahyudev.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);

                        if (dstPlaylist != null) {
                            playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_ID", dstPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.renremex.music.wahyudev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604916_PlaylistManager.getActionPrefix());

                        if (dstTitle != null && !dstTitle.isEmpty()) {
                            playIntent.putExtra("com.renremex.music.wahyudev.extra.TITLE", dstTitle);
                        }

                        // Intent for loading the playlist from within the audio service
                        Intent managerIntent =
                                Audio604916_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio604916_playlist.json");
                        playIntent.putExtra(
                                "com.renremex.music.wahyudev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent autoplayIntentObject = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (autoplayIntentObject != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start intent with the autoplay PendingIntent
                            // as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(dstItem.uri, false, true,
                                        autoplayIntentObject);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.renremex.music.wahyudev.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", dstItem.uri);
                                cacheIntent.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY_INTENT",
                                        autoplayIntentObject);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Cache the selected item
                if (playlist != null) {
                    AudioItem dstItem = playlist.getItem(position);
                    if (dstItem != null && dstItem.isRemote() && !dstItem.trackType.isStream()) {
                        // Without a bound service the download is requested by start intent with
                        // AUTOPLAY false; with one it is enqueued on the service.
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("com.renremex.music.wahyudev.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", dstItem.uri);
                            cacheIntent.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.enqueueDownload(dstItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel caching of the selected item
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound service; without it the selection does nothing
                    // but is still reported as handled.
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            case 16: {
                // Pause, if the selected track is the current one of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; both clear the resume settings before sending the
                    // intent.
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop, if the selected track is the current one of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Reset the saved position of the selected track
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current track the player also seeks to 0 besides the cache progress
                    // being reset; other tracks only have their cache progress zeroed, which needs
                    // the bound cache service, and rows are redrawn only after a change.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Tell the list adapter to update
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Remove the selected item from the cache
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        // Deletion goes by DELETE start intent when the cache service is unbound,
                        // and through the service otherwise.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.renremex.music.wahyudev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", removeItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteItem(removeItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those whose checks failed, so the selection
        // does not fall through to the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else because onStart registers all four receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604916_activity_title);

        // Inflate the view stub for the audio player UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub inflates the music_controls layout; setInflatedId(View.NO_ID) lets the
            // inflated root keep the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next Button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Shuffle state button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Repeat state button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in several handlers, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name
        if (appName == -1) {
            // Looked up only while appName is still -1.
            appName = AppInfo.getNameId(this);
        }

        boolean restoringTrackInfo;
        // Saved state restores the track info texts, the refresh spinner flags and the status
        // text; a pending lookup item makes restoringTrackInfo true even if the dialog itself was
        // not showing.
        if (savedInstanceState != null) {
            // Retrieve the current state of the activity
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Last stream URI without track info
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // Track info vars
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is shown at once, before any service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // If launched with a track index, remember it for auto-playing
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play; a launch index is played once service and playlist both
            // exist, by whichever of onServiceConnected or refreshPlaylistView sees both first.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is either requested from it (expandable) or built
        // at once from resources; when it is busy, the running operation's broadcast delivers the
        // playlist after onStart registers the receiver.
        if (!Audio604916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604916_track_types,
                    R.array.Audio604916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally data up to 24 hours old (86,400,000 ms) is accepted; while track info
                // is showing or being restored the maximum age passed is 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 1000L * 60 * 60 * 24 : // 24 hours
                        0L);
            } else {
                // A non-expandable playlist is built synchronously from the four string arrays,
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio604916/playlist_1044594_893052_604916";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio604916_track_files,
                        R.array.Audio604916_track_titles,
                        R.array.Audio604916_track_descriptions,
                        R.array.Audio604916_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // See if playlist is expandable if we aren't restoring from a bundle
            if (savedInstanceState == null) {
                // After a rotation these flags come from the saved state instead, so they are
                // recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604916_track_types,
                        R.array.Audio604916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expanding the playlist, show that by animating the refresh icon
            if (Audio604916_PlaylistManager.isExpanding(this)) {
                // An expansion already running keeps its spinner across the restart.
                startRefreshAnimation();
            }
        }
        // Let the user adjust the volume level using hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the banner ad
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
        // Get the current screen rotation
        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initialize default UI color
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by id: showDialog creates each one here once and onPrepareDialog
        // refreshes it on every show; removeDialog discards it so the next show creates it again.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears its references
                // and removes the dialog; with no task the dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced onto the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists and its reference stored for
        // startRefreshAnimation and stopRefreshAnimation; otherwise the reference is cleared so
        // those methods fall back to the flag.
        if (needRefreshAction) {
            // Get the reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The pending flag is true only when an animation was asked for before the menu item
            // existed. Starting it now clears the flag.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the refresh button, no longer needed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its references cleared before the activity is torn
        // down, and audioService is dropped.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success decides whether the superclass also sees the item; the shuffle entries leave it
        // false, so for them the return value comes from the superclass.
        boolean success = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        } else if (id == R.id.share) {
            String shareText = "";
            // A prepared player supplies the text from its now-playing title plus the URL of a web
            // link; otherwise the local playlist's current item goes through buildNowPlayingText.
            if (audioService != null && audioService.isPrepared()) {
                // Get the track title
                String titleText = audioService.getNowPlayingText();
                boolean hasTitle = (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track)));
                if (hasTitle) {
                    shareText = getString(R.string.listening_to, titleText);
                }
                // If playing a web item, append its URL
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to share, the text names the app instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getName(this, appName));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            success = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expansion so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            success = true;
        } else if (id == R.id.goto_current_track) {
            // This entry shows the no_current_track toast without moving the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
        } else if (id == R.id.stop) {
            // Pass the stop request to the player
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            success = true;
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition can return to the same row later.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Each section's heading, divider line and text are shown or hidden together
                // depending on whether its field is empty; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // ARTIST
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // ALBUM
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // YEAR
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTCAST
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // DESCRIPTION
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll position applies only when there is description text to
                            // scroll through.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the dialog has laid out the description;
                                // scrolling before layout has no content height to move into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Set the scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Runs each time the progress dialog is shown, including when a restored dialog is
                // shown after rotation with pendingTrackInfoItem read from the saved state, so the
                // lookup starts again there.
                final AudioItem pendingAudioItem = pendingTrackInfoItem;

                if (pendingAudioItem != null) {
                    // Lookup by kind: streams use StreamInfoTask, assets AssetInfoTask on an
                    // opened file descriptor, and anything else ShoutcastInfoTask on the URI; each
                    // reports through a callback into showTrackInfo.
                    if (pendingAudioItem.trackType.isStream()) {
                        // A stream whose URI equals lastBadStreamUri skips the task and shows the
                        // dialog without metadata. A null URI counts as not new and does the same.
                        if (isNewTrackInfoUri(pendingAudioItem.uri)) {
                            this.pendingTrackInfoItem = pendingAudioItem;
                            // Start a new get-stream-metadata task
                            TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                                @Override
                                public void onSuccess(ShoutcastInfo info) {
                                    showTrackInfo(pendingAudioItem, info);
                                }

                                @Override
                                public void onError(int errorId) {
                                    // An error shows the dialog without metadata, and for a stream
                                    // this also records its URI in lastBadStreamUri.
                                    showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                                }

                                @Override
                                public void onCancel() {
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            // The reference is kept so cancelling the progress dialog or onDestroy
                            // can stop the task.
                            trackInfoTaskRef = streamTask;
                            streamTask.execute(pendingAudioItem.uri);
                        } else {
                            showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    this.pendingTrackInfoItem = pendingAudioItem;
                    TrackInfoTask.Callback infoCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void onSuccess(ShoutcastInfo info) {
                            showTrackInfo(pendingAudioItem, info);
                        }

                        @Override
                        public void onError(int errorId) {
                            showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    if (pendingAudioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTaskRef = assetTask;
                        try {
                            // Get the full asset path
                            String path = pendingAudioItem.uri;
                            // Example: asset folder music and uri track.mp3 open music/track.mp3;
                            // a null or empty folder opens the uri as given.
                            String base = playlist.assetFolder;

                            if (base != null && !"".equals(base)) {
                                path = base + "/" + path;
                            }

                            // openFd throws IOException for a missing or compressed asset; the
                            // catch below then shows the dialog without metadata.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoCallback);
                    trackInfoTaskRef = shoutcastTask;
                    shoutcastTask.execute(pendingAudioItem.uri);
                } else {
                    // With no item the progress dialog is removed by a posted runnable, after the
                    // current show completes.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current repeat, shuffle state using check marks
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // Checks the submenu entry matching the effective shuffle mode and, below, the
                // repeat mode; OFF and any unmatched repeat mode check repeat_mode_off.
                int itemID = (getCurrentShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemID);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                int itemID = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(itemID);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types setRingtoneWithPermission sent; an empty
        // grant array from an interrupted request and a denial both do nothing, and the pending
        // pair is cleared in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists are refreshed on restart: an EXPANDED status expands again, a SAVED
        // status loads the file accepting data up to 24 hours old, and other statuses leave the
        // current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistLoadStatus status = Audio604916_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                // The old playlist was saved, so load that instead
                loadPlaylist(1000L * 60 * 60 * 24); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup runs; onCreate treats its presence as a track info restore.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Written under LastBad7Html, the key onCreate reads it back from.
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live only while the dialog is showing; otherwise the key is
        // left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The track info texts are saved whether or not the dialog is showing and are read back
        // unconditionally in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the state of the refresh animator
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindingStarted) {
            // Set before bindService so a later onStart does not bind again while the connection
            // is still pending.
            bindingStarted = true;
            Intent serviceIntent = new Intent("com.renremex.music.wahyudev.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheServiceBound) {
            // bindService's return value becomes cacheServiceBound directly, so a refused bind
            // leaves it false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // AudioService message receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and sets the field back to null, so one start holds at most one registration of
            // each.
            IntentFilter filter = new IntentFilter("com.renremex.music.wahyudev.broadcast.STATE_CHANGED");
            filter.addAction("com.renremex.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renremex.music.wahyudev.broadcast.POSITION_CHANGED");
            filter.addAction("com.renremex.music.wahyudev.broadcast.TRACK_CHANGED");
            filter.addAction("com.renremex.music.wahyudev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio604916.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // SetRingtoneService message receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renremex.music.wahyudev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio604916.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManager message receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio604916.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // AudioCacheService message receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.app.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.music.app.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.app.AudioCache.broadcast.DELETED");
            filter.addAction("com.example.music.app.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio604916.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Update the seekbar state
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist but only if it's not being saved or expanded
        if (playlistExpandable && !Audio604916_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylistToFile();
        }
        if (cacheSync != null) {
            // Cancelled so it stops walking the playlist once the screen is hidden; the cache
            // connection starts a new one after the next bind.
            cacheSync.cancel(true);
            cacheSync = null;
        }
        // Unbind from the audio service so we don't leak a service connection
        if (serviceBound || bindingStarted) {
            // A bind still waiting for its connection is unbound too. bindingStarted is reset with
            // serviceBound so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Stop receiving broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current controls background; the foreground color, -1
        // included, goes to applyThemeColors.
        if (backgroundColor != -1) {
            // Change the color of the player controls to match the toolbar
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Text color for the player
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the views onCreate looks up, including the recycler,
        // the music_controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Used to handle set ringtone messages
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renremex.music.wahyudev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles audio playlist change messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // PlaylistManager loaded the playlist
            if ("com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    intentAction)) {
                // samePlaylist is computed against the old playlist field, before it is replaced
                // below: true when the service has no playlist or was playing the one this screen
                // showed.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio604916_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Remember to set the repeat and shuffle modes to match our preferences
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the audio service's playlist to match
                    syncServicePlaylist(playlist);
                    // Update the view based on the new current playlist
                    refreshPlaylistView();
                    // Update the shuffle and repeat button icons based on the new playlist
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // Save the playlist
                    savePlaylistToFile();

                    // When the service was idle or on the old version of this playlist, it is
                    // switched to the new object even if syncServicePlaylist returned early on a
                    // mismatch.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBarState();
                    // Paused audio on this playlist starts the blinking time display again after
                    // the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // PlaylistManager was unable to load the playlist
            else if (
                    "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                            intentAction)) {
                // Expand the playlist
                expandPlaylist();
            }
            // PlaylistManager expanded the playlist
            else if (
                    "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                            intentAction)) {
                // Same steps as PLAYLIST_LOADED except that the file is not saved here and the
                // refresh spinner stops whether or not a playlist came back.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio604916_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Remember to set the repeat and shuffle modes to match our preferences
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the audio service's playlist to match
                    syncServicePlaylist(playlist);
                    // Update the view based on the new current playlist
                    refreshPlaylistView();
                    // Update the shuffle and repeat button icons based on the new playlist
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            // The SAVED message is not used
            else if (
                    "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                            intentAction)) {
                // no op
            } else if (
                    "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.ERROR".equals(
                            intentAction)) {
                // The STATUS extra is a PlaylistLoadStatus name; valueOf throws for any other
                // string, and only ERROR_EXPANDING has an effect, stopping the spinner.
                String error = intent.getStringExtra("com.renremex.music.wahyudev.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(error);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService messages
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the cache's records have loaded, the sync runs again on them
            if ("com.example.music.app.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheSync != null) {
                    // The old task is cancelled before a new one starts; a cancelled AsyncTask
                    // skips onPostExecute, so its result does not redraw the list.
                    cacheSync.cancel(true);
                }
                cacheSync = new CacheSyncTask();
                cacheSync.activity = Audio604916.this;
                cacheSync.execute();
            }
            // Every cache change redraws the rows
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * Handles audio player status messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Ignore messages about another playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.renremex.music.wahyudev.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.renremex.music.wahyudev.extra.STATE");
                // valueOf throws for a missing or unknown state name, so the STATE extra must
                // carry a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zeroes the time display for the new
                    // track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Enable the play and pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // Get the seek bar object
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Reset the progress bar
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Enable the play and pause button
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to an empty string unless it already shows
                        // no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole seek bar state, which also restarts the
                        // progress updater.
                        updateSeekBarState();
                        // Enable the play and pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Enable the play and pause button
                        updatePlayPauseButtons(false);
                        // Blink the time display while the audio is paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Force a redisplay of the current list contents
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Used to update the seekbar position
            else if ("com.renremex.music.wahyudev.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the bar and the time text.
                    int position = intent.getIntExtra("com.renremex.music.wahyudev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            // Used to update the now playing text
            else if ("com.renremex.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText =
                        intent.getStringExtra("com.renremex.music.wahyudev.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while stopped, with a title
                // on screen, is replaced by an empty string, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            // Track changes need no handling here
            else if ("com.renremex.music.wahyudev.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // no op
            }
            // Used to display errors when playing audio
            else if ("com.renremex.music.wahyudev.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.renremex.music.wahyudev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the disk and the player on a background
     * thread, reading the activity's fields directly, and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; both places that create the task set it right after
         * construction.
         */
        Audio604916 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            if (playlist != null && activity.audioCacheService != null) {
                // The caching and auto-download settings are read once per run.
                boolean cachingEnabled = NetworkSettings.isCachingEnabled();
                boolean automaticDownloadAllowed = NetworkSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another playlist,
                    // and isPlayingPlaylist also gates each use of isCurrentItem below.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancelled task stops between
                    // items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        // Get each track in the playlist
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioPath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // If the track is in the cache, then make sure its state is valid
                            if (activity.audioCacheService.hasItem(audioPath)) {
                                CacheItem diskItem = activity.audioCacheService.getItem(audioPath);

                                // A locked record whose file is gone, or whose caching is
                                // disabled, loses its flag; an unlocked DOWNLOADED record gains it
                                // if the file is present and caching is on, and otherwise drops to
                                // NONE.
                                if (diskItem.locked) {
                                    if (!(cachingEnabled && activity.isCachedFilePresent(diskItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioPath, false);
                                        modified = true;
                                    }
                                } else if (diskItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(diskItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // state holds the value read before the updates above, so a record
                                // just moved from DOWNLOADED to NONE matches neither branch below
                                // in this pass.
                                CacheItem.CacheState state = diskItem.state;

                                // Start downloading items marked queued (if automatic download is on)
                                if (automaticDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, QUEUED remote files are enqueued
                                    // again; in the branch below, a PLAYING or STREAMING mark on
                                    // an item other than the current one becomes STOPPED.
                                    if (item.isRemote() && !item.trackType.isStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingPlaylist || !isCurrentItem)) {
                                    // If the item is still marked as streaming or playing, change its state to stopped
                                    activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Ensure the current playing/paused item state is accurate
                            if (isPlayingPlaylist && isCurrentItem) {
                                // The current item's record is set from the live player: STREAMING
                                // or PLAYING while playing, PAUSED while paused; in any other
                                // player state it is left alone.
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(audioPath, currentState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the lock and downloaded checks run; items needing no
                    // change are skipped with continue so modified reflects real changes.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        // Get each track in the playlist
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioPath = item.uri;

                            // If the track is in the cache, then make sure its state is valid
                            if (activity.audioCacheService.hasItem(audioPath)) {
                                CacheItem diskItem = activity.audioCacheService.getItem(audioPath);

                                if (diskItem.locked) {
                                    if (cachingEnabled && activity.isCachedFilePresent(diskItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioPath, false);
                                } else {
                                    if (diskItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(diskItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask hands back the Boolean from doInBackground as an Object, so it is
            // cast before the redraw check.
            Boolean modifiedResult = (Boolean) result;

            // If this task wasn't cancelled and cache changes were made, refresh the UI
            if (!isCancelled() && modifiedResult.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
