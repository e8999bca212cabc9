/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. It also persists a status value in shared preferences, so the static
 * helpers can report progress without a service instance. A load reads a file through
 * Playlist.PlaylistFile, rejects it as STALE if it is older than the allowed age, and publishes
 * the result to the static loadedPlaylist and to AudioService. An expand builds a new playlist
 * with Playlist.Builder from the loaded playlist and four resource string arrays, and can then
 * save it. Expand and save both read loadedPlaylist, so a load or setLoadedPlaylist must come
 * first. Cancel is handled on the main thread in onStartCommand, which sets volatile fields that
 * the worker checks after each step.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604916_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand instead, so
     * it can reach work that is already running.
     */
    static final String ACTION_LOAD = "com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.renremex.music.wahyudev.Audio604916.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.renremex.music.wahyudev.Audio604916.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so receivers must
     * use these constants rather than building keys from getActionPrefix.
     */
    static final String EXTRA_FILENAME = "com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.renremex.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.renremex.music.wahyudev.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.renremex.music.wahyudev.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.renremex.music.wahyudev.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.renremex.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renremex.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renremex.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renremex.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status under STATUS_PROPERTY, stored as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.renremex.music.wahyudev.Audio604916.PlaylistManager";
    private static final String STATUS_PROPERTY = "STATUS";
    /**
     * Used as the default when an expand intent lacks a resource id extra.
     */
    private static final int NO_RESOURCE_ID = 0;

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives a single service instance and can be read through getLoadedPlaylist;
     * it is replaced only by a successful load, a successful expand or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed on the main
     * thread by onStartCommand and onDestroy for cancellation.
     */
    private volatile Playlist.PlaylistFile fileOperation;
    private volatile Playlist.Builder expander;
    /**
     * Set by ACTION_CANCEL and never reset, so any later LOAD or EXPAND handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; setStatus keeps both in step, and onDestroy and the
     * error broadcasts read this copy.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist so a file of any
     * age is accepted; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context ctx,final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio604916_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled, and records which
     * case in status, except for cancellation, where the caller's LOADING is left in place. On
     * success it sets FRESH and notifies AudioService before onHandleIntent broadcasts.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge_milliSecs) {

        Playlist playlist = null;

        fileOperation = new Playlist.PlaylistFile();
        if (fileOperation == null) {
            return playlist;
        }

        try {
            // The time is taken before reading, so time spent loading does not count toward the
            // age.
            final long now = System.currentTimeMillis();
            fileOperation.loadFromFile(this, filename);
            if (!fileOperation.isCancelled() && !fileOperation.isLoadingCancelled()) {
                long lastModified = fileOperation.lastModified;
                long ageInMilliSeconds = now - lastModified;
                // Example: with a max age of 86400000 and a file modified 90000000 ms before now,
                // the age is over the limit, so the result is STALE and null. A negative age,
                // meaning a timestamp in the future, is also stale, and a max age of 0 or less
                // skips the check.
                if (maxAge_milliSecs > 0 &&
                    (ageInMilliSeconds < 0 || ageInMilliSeconds > maxAge_milliSecs))
                {
                    setStatus(PlaylistLoadStatus.STALE);
                    return playlist;
                }

                playlist = fileOperation.createPlaylist(this);
                setStatus(PlaylistLoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is an IOException, so it must be caught first to tell a
            // missing file apart from a read error.
            setStatus(PlaylistLoadStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a service instance. It
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistLoadStatus constant.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper ctx)
    {
        PlaylistLoadStatus status_before = PlaylistLoadStatus.UNKNOWN;

        final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_PROPERTY))
        {
            final String status_name = sp.getString(STATUS_PROPERTY,
                                                    PlaylistLoadStatus.UNKNOWN.name());
            status_before = PlaylistLoadStatus.valueOf(status_name);
        }

        return status_before;
    }

    /**
     * This prefix begins every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys.
     */
    public static String getActionPrefix()
    {
        return "com.renremex.music.wahyudev.Audio604916.PlaylistManager.";
    }


    /**
     * Lets other code install the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, fails before any file work with ERROR_SAVING
     * and an error broadcast. Success ends with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist,final String filename) {

        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        // Set before the file operation starts so that onDestroy, which checks for SAVING, leaves
        // the save alone.
        setStatus(PlaylistLoadStatus.SAVING);

        // Stored in the field so that onStartCommand and onDestroy can reach the running
        // operation.
        fileOperation = new Playlist.PlaylistFile(playlist);
        if (fileOperation == null) {
            return;
        }

        try {
            fileOperation.saveToFile(this, filename);
            setStatus(PlaylistLoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Each change goes to both the field and preferences; commit writes synchronously, so the
     * static helpers see the new value before the next step, such as a broadcast, runs.
     */
    private void setStatus(final PlaylistLoadStatus status) {
        this.status = status;
        saveStatus(STATUS_PROPERTY,status);
    }

    private void saveStatus(final String property, final PlaylistLoadStatus status) {

        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries whatever status was set just before, so callers call setStatus
     * first; the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    private void broadcastPlaylistSaved(final String filename) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, which stays at its last state after the service
     * stops, for example LOADING if the process dies during a load.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistLoadStatus currentStatus = readStatus(ctx);
        return (currentStatus == PlaylistLoadStatus.LOADING ||
                currentStatus == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistLoadStatus currentStatus = readStatus(ctx);
        return (currentStatus == PlaylistLoadStatus.SAVING ||
                currentStatus == PlaylistLoadStatus.EXPANDING);
    }


    public Audio604916_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio604916_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so it must be set here before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        final boolean shouldCancelSaving = (status != PlaylistLoadStatus.SAVING);

        if (shouldCancelSaving)
        {
            // Only if we're not saving the playlist should we cancel:
            if (fileOperation != null && (fileOperation.isLoadingOrSaving() || fileOperation.isPending()))
            {
                // Marks a running or pending load for cancellation by setting its cancelReason.
                fileOperation.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }

        // Unlike the file operation, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isBuilding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted first so that isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistLoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the one-day default applies; createLoadIntent passes 0
                // instead.
                final long maxAge_millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge_millisecs);

                    // Cancellation is checked after the load returns, from three sources. A cancel
                    // that arrives during the load gives CANCELLED_LOADING even if loadPlaylist
                    // had already set FRESH, and the playlist is not stored.
                    final boolean loadingCancelled =
                            (cancelled || (fileOperation != null && fileOperation.isCancelled()) ||
                                          (expander != null && expander.isCancelled()));
                    if (!loadingCancelled)
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a successful load replaces loadedPlaylist; a stale or
                                // missing file keeps the previous one.
                                loadedPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Lets receivers tell a stale file from a missing or unreadable one by
                            // the status name.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else
                    {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }

                } else
                {
                    // Reached for a null or empty filename extra.
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Persisted so that isExpanding and the other helpers report the expansion while
                // it runs.
                setStatus(PlaylistLoadStatus.EXPANDING);

                // A local copy, so that a concurrent setLoadedPlaylist cannot swap the template
                // partway through.
                final Playlist templatePlaylist = loadedPlaylist;
                if (templatePlaylist != null) {
                    final String playlistId = templatePlaylist.id;

                    // These ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id it cannot find, and nothing here catches it, so all four extras
                    // must be supplied.
                    final int playlistFiles_resId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE_ID);
                    final int playlistTitles_resId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE_ID);
                    final int playlistDescription_resId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE_ID);
                    final int playlistTrackType_resId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE_ID);
                    final String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                    }
                    else if (templatePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the template's id and type, then copies its album
                            // art fields and title before adding the resource arrays.
                            expander = new Playlist.Builder(templatePlaylist.id,
                                                            templatePlaylist.type);
                            if (expander != null) {
                                final String[] resourceFiles =
                                        res.getStringArray(playlistFiles_resId);
                                final String[] resourceTitles =
                                        res.getStringArray(playlistTitles_resId);
                                final String[] resourceDescriptions =
                                        res.getStringArray(playlistDescription_resId);
                                final String[] resourceTrackTypes =
                                        res.getStringArray(playlistTrackType_resId);

                                expander.albumArtName = templatePlaylist.albumArtName;
                                expander.customAlbumArtUrl = templatePlaylist.customAlbumArtUrl;
                                expander.albumArtResourceId = templatePlaylist.albumArtResourceId;
                                expander.albumTitle = templatePlaylist.title;

                                expandedPlaylist = expander.addResources(resourceFiles,
                                        resourceTitles,
                                        resourceDescriptions,
                                        resourceTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over any result, so a playlist built while a cancel
                    // arrived is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        // AudioService is told first, then loadedPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set to expand from.
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the extras are read so that onDestroy spares the save; savePlaylist
                // sets it again.
                setStatus(PlaylistLoadStatus.SAVING);
                // Saves whatever playlist is currently loaded; a null one results in ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileOperation != null) {
                    fileOperation.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which leads to onDestroy, where the running operations are
                // cancelled again.
                stopSelf();
            }
        }

        // The superclass queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
