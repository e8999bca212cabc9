/*
 * Keeps a map from audio URIs to cached files on disk and runs it as an Android service that
 * clients start with action intents or bind to through the CacheController methods. One map is
 * current at a time, tied to a cache file name. Maps for other names sit in a static registry, so
 * that other services can look them up by name. Downloading, saving, loading and cross-file
 * updates run in separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), whose results come back as local broadcasts to four inner receivers. Those
 * receivers update item states, the pending URI set and the foreground download count, and
 * rebroadcast under the cache's own actions. Unsaved work is detected by comparing the last change
 * time with the last save time.
 */
package com.renremex.music.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every item query or update is delegated to currentCache, with an empty default returned or
 * nothing done when no map is present.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Shared by all instances and created lazily as a ConcurrentHashMap, so it may be read from
     * threads other than the main one. startSaver registers a map here before starting the saver,
     * and getCache is public so that code outside this instance can find a map by its file name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the file the current map belongs to; empty until a cache is selected. It is the
     * fallback name for save and load requests, and it tags outgoing download intents so that
     * results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight, or empty. A second save of the same name is
     * refused while it is set, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in flight, or empty. It blocks duplicate loads, and the
     * loader's CANCELLED and error results are acted on only for this name.
     */
    private String loadingFile;
    /**
     * When non-empty at the end of a save, this file is loaded and the field is cleared. loadCache
     * also clears it once that file's load has started.
     */
    private String queuedFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Process-local broadcast manager, set in onCreate. Every incoming result and every outgoing
     * status event goes through it.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Counts foreground notifications started for downloads. Each end event for a tracked download
     * counts it down, and the count is clamped at zero. Reaching zero saves any changes and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. It is created lazily and
     * reset to null once it becomes empty, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * When set, it receives each state change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheController.CacheStateListener stateListener;
    /**
     * Stamped on each item state change, progress update and completed load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFile. For example, a change
     * at 1000 followed by a save at 1500 leaves nothing unsaved, and a further change at 1600
     * makes a save due again.
     */
    private long lastSaveTime;
    /**
     * Built once and reused, so that each progress update rewrites the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Given to every map the service uses. The map reports each deletion here: success is
     * rebroadcast as DELETED with the key and file name, and failure as an ERROR carrying a
     * localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String fileName, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, fileName);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already assigned when this map
     * is built. Moving this line above it would hand the map a null listener. Every map the
     * service creates gets the size from getDefaultCacheSize.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Attached to each map that becomes current. Every state change stamps lastChangeTime so that
     * a save becomes due, broadcasts STATUS_CHANGE with the state's enum name and the item key,
     * and then notifies the external listener.
     */
    private CacheController.CacheStateListener cacheListener = new CacheController.CacheStateListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.music.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.music.app.extra.STATUS", state.name());
            intent.putExtra("com.example.music.app.extra.FILE", key);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.stateListener != null) {
                AudioCacheService.this.stateListener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Capacity passed to every new AudioCacheMap. It is static so that the field initializer above
     * can call it while the instance is still being built.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built on this service and call the CacheController
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Sets the directory shared by all maps to the absolute path of an audio folder inside the
        // app's cache directory.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id audio_cache must match the one used
        // in getNotificationBuilder. Creating a channel that already exists does not duplicate it.
        // The channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure that a real map, not the shared EMPTY one, is current before its listener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this listener, state changes on the map would produce no STATUS_CHANGE
        // broadcasts and would not mark the cache as changed.
        currentCache.stateListener = cacheListener;
        // Each worker service's result actions get their own receiver and filter. Each receiver is
        // registered only when its field is null, and onDestroy unregisters it and nulls the field
        // again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.music.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.music.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.music.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.music.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.music.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts savingFile as an empty string, so that later name comparisons never meet
                // a null here.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.music.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.music.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.music.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.music.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM only bring the service up.
        // START_NOT_STICKY tells the system not to recreate the service after killing it while no
        // commands are pending.
        String action = intent.getAction();
        if (action.equals("com.example.music.app.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.music.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. When both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something has changed since the
            // last completed save.
            if (!intent.getBooleanExtra("com.example.music.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.music.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // loadCache ignores empty names and names whose load is already running.
            loadCache(fileName);
        } else if (action.equals("com.example.music.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.renremex.music.wahyudev.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.renremex.music.wahyudev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renremex.music.wahyudev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renremex.music.wahyudev.extra.AUTOPLAY", false);
            // The DOWNLOAD and DELETE actions read their extras under keys of their own, not the
            // FILENAME-style keys used by the other actions. The boolean returned by download is
            // not used here.
            PendingIntent pIntent = intent.getParcelableExtra("com.renremex.music.wahyudev.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pIntent);
        } else if (action.equals("com.renremex.music.wahyudev.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.renremex.music.wahyudev.extra.FROM_URI");
            // The returned flag is dropped; the deletion's outcome is reported through the DELETED
            // or ERROR broadcasts.
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that no worker result reaches the
        // service while it is being torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Because savingFile is cleared here, the final saveIfChanged below starts a save even
            // if an earlier save of the same file is still recorded as running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFile before starting the saver, so the saver
        // can still reach it after currentCache is nulled below.
        saveIfChanged();
        // The maps can stay reachable through the static registry, so their listeners are cleared
        // to stop them calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.stateListener = null;
            currentCache.deleteListener = null;
        }
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                cache.stateListener = null;
                cache.deleteListener = null;
            }
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Called once for each download that starts. Repeated calls with the same id replace the shown
     * notification, while activeDownloads records how many end events must arrive before the
     * service leaves the foreground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // keep the service in the foreground while downloads are running
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A null cache removes the name's entry, and a new map for a
     * registered name replaces the old one.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * Records the name in private SharedPreferences named after this class, under the key
     * notfound_ followed by the file name. apply() writes to disk asynchronously, but the
     * in-memory value can be read at once. Once a name is marked, mergeCache skips it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or one that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * A save is started only for a non-empty name with a map, and not while that same name is
     * already being saved. Starting a save of a different name overwrites savingFile, so results
     * for the earlier save are then ignored by the receiver. With startForegroundService, on API
     * 26 and later the started service must call startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.example.music.app.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Only the name is sent; the loaded data comes back through the LOADED broadcast, which
     * AudioCacheLoaderReceiver applies only when the name equals currentFile.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.music.app.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loaderIntent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * If no map is registered under the name, a new one is registered and a load is started. Its
     * contents arrive later through the LOADED broadcast. With merge set, items of the current map
     * are merged into the map for the file, new or existing.
     */
    private void switchItem(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.stateListener = cacheListener;
            if (merge && currentCache != null) {
                cache.mergeFrom(currentCache);
            }
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            // Listeners are attached again because onDestroy clears them on every registered map.
            cache.deleteListener = deleteListener;
            cache.stateListener = cacheListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
        }
        // currentFile changes only here. A LOADED result for this name is acted on only once this
        // line has run.
        currentCache = cache;
        currentFile = fileName;
    }

    /**
     * Used before switching away: the outgoing map stays in the registry under its name and a save
     * of it to that file is started.
     */
    private void commitCurrent() {
        registerCache(currentFile, currentCache);
        saveCache(currentFile);
    }

    /**
     * Sent when a download is requested for an item that is already downloaded and whose file
     * still exists; it carries the URI and the stored path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.music.app.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used by the delete listener and by deleteItem's callback after a file has been removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.music.app.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for a download finished into the current map, and also when AudioCacheUpdater reports a
     * download stored in another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.music.app.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers when a save or load of the tracked file is
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error broadcast without an ERROR_MESSAGE extra, used when no message text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but it carries the message and the item key the error
     * is about.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.app.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.music.app.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public String getDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * The absolute path of a file in the cache directory.
     */
    public String getCacheFilePath(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Selecting the current file does nothing. If the current map has no file name yet, it is
     * merged into the selected file's map, so items gathered before any selection are kept.
     * Otherwise the current map is registered and saved under its own name first, and the switch
     * is made without merging. For example, selectCache("a") on a fresh service merges into "a",
     * and a later selectCache("b") saves "a" and then switches to "b".
     */
    @Override
    public void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchItem(fileName, true);
                    return;
                }
                commitCurrent();
            }
            switchItem(fileName, false);
        }
    }

    @Override
    public void mergeCache(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.music.app.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.example.music.app.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    @Override
    public boolean enqueueDownload(String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Only items still QUEUED or DOWNLOADING are cancelled. The request goes to FileDownloader
     * tagged with the current file, and its CANCELLED broadcast is handled in
     * FileDownloaderReceiver, which counts the download down.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.music.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.music.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteItem(final String fromUri) {
        boolean exists = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkSettings.isDownloadAllowed() && currentCache.isDownloaded(fromUri)) {
                exists = true;
                final String fileName = currentCache.getItemPath(fromUri);
                if (fileName != null && fileName.length() > 0) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        // The map is kept for the callback, which may run after onDestroy.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // Clearing the downloaded flag and returning to READY lets a
                                    // later download call fetch the item again.
                                    cache.setFlag(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, fileName);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
                                }
                            }
                        });
                        deleteTask.execute(fileName);
                    } else {
                        currentCache.setFlag(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return exists;
    }

    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                // A download runs on overwrite, when the item is not marked downloaded, or when
                // its stored file is missing. For example, an item marked downloaded whose file
                // still exists, requested without overwrite, is set to READY and announced as
                // already in the cache.
                if (overwrite || !currentCache.isDownloaded(uri) || !(new File(currentCache.getItemPath(uri))).exists()) {
                    if (NetworkSettings.isDownloadAllowed()) {
                        // The service enters the foreground only for a download that starts, so
                        // each count has an end event that counts it down.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        // QUEUED goes through the map's state listener, so a STATUS_CHANGE
                        // broadcast goes out before the downloader starts.
                        currentCache.setState(uri, CacheItem.CacheState.QUEUED);
                        String path = currentCache.getDirectory();
                        // Creates the cache directory if it does not exist yet.
                        new File(path).mkdirs();
                        String fileName = currentCache.getTempPath(uri);
                        // The item's path is set to the temporary path first, so TO_PATH below
                        // reads that path back from the map.
                        currentCache.setPath(uri, fileName);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.music.app.extra.FROM_URI", uri);
                        intent.putExtra("com.example.music.app.extra.TO_PATH", currentCache.getItemPath(uri));
                        intent.putExtra("com.example.music.app.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.music.app.extra.AUTOPLAY", autoplay);
                        // The tag with the current file lets FileDownloaderReceiver decide whether
                        // a result belongs to the current map or must be handed to
                        // AudioCacheUpdater for another file.
                        intent.putExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.example.music.app.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.example.music.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.example.music.app.extra.OVERWRITE", false);
                        // text/html is passed to the downloader as a MIME type it should not
                        // accept.
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra("com.example.music.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(intent);
                        // Added last, so a repeated request for the same URI returns true at the
                        // top without starting a second download.
                        addPendingUrl(uri);
                        return true;
                    }
                } else {
                    currentCache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, currentCache.getItemPath(uri));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String uriString) {
        if (currentCache != null) {
            return currentCache.getItem(uriString);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uriString) {
        if (currentCache != null) {
            return currentCache.contains(uriString);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String uriString) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uriString);
        }
        return false;
    }

    @Override
    public String getItemPath(String uriString) {
        if (currentCache != null) {
            return currentCache.getItemPath(uriString);
        }
        return "";
    }

    @Override
    public String getItemKey(String uriString) {
        if (currentCache != null) {
            return currentCache.getItemKey(uriString);
        }
        return "";
    }

    @Override
    public void setItemState(String uriString, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(uriString, state);
        }
    }

    @Override
    public void setItemProgress(String uriString, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uriString, progress);
            // A kept position is saved with the cache as a state change is
            lastChangeTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setItemFlag(String uriString, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uriString, flag);
        }
    }

    @Override
    public void updateItem(String uriString, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.updateItem(uriString, progress, state);
        }
    }

    /**
     * Saves the current map under the given name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Used when the last tracked download ends and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the last save does not
     * count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps frequent
     * progress updates from alerting again, and setOngoing keeps the user from dismissing the
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * An ArraySet suits the small number of downloads running at once.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * isCurrentFile is true when the result carries the current file's tag. Each branch acts on
     * the current map when the tag matches or the map already holds the URI. The DOWNLOADING check
     * stands apart from the else-if chain, but the actions differ, so at most one branch runs per
     * intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFileName = intent.getStringExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if (audioFileName != null && audioFileName.equals(currentFile)) {
                isCurrentFile = true;
            }
            if ("com.example.music.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
                // A download reported as running is added to pendingUrls even if it was not
                // started through download here, so its end event will count it down.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.music.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.music.app.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.music.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED state go to the current map. The
                        // autoplay PendingIntent is sent only when the downloader echoes AUTOPLAY,
                        // and a cancelled PendingIntent is ignored.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Cancelled
                                }
                            }
                        }
                        // Computed before the URI leaves pendingUrls, because isPending would
                        // return false afterwards.
                        boolean wasActive = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            // For example, with two downloads running the first DOWNLOADED brings
                            // the count to 1 and nothing else happens. The second brings it to 0,
                            // which saves any changes and removes the notification while leaving
                            // the foreground.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else if (!isCurrentFile) {
                        // The download was tagged with a different cache file that the current
                        // map does not hold. AudioCacheUpdater records it in that file, and its
                        // answer arrives at AudioCacheUpdaterReceiver.
                        // the download belongs to another cache file, let the updater store it there
                        String toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
                        // The handoff happens only when the cache name, URI and path are all
                        // non-empty. Otherwise the result is dropped.
                        if (audioFileName != null && audioFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.music.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra from the downloader's result, including any
                                // autoplay flag and PendingIntent, onto the updater request before
                                // the specific keys are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME", audioFileName);
                            updaterIntent.putExtra("com.example.music.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.music.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.music.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // Only the last path segment is shown as the notification text. It looks for
                    // '/' first and then '\'. For example, TO_PATH a/b/c.mp3 shows c.mp3, and a
                    // name without separators is shown as it is.
                    long progressBytes = intent.getLongExtra("com.example.music.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.music.app.extra.TOTAL_BYTES", 0);
                    String file = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
                    if (file == null) {
                        file = "";
                    } else {
                        int index = file.lastIndexOf('/');
                        if (index < 0) {
                            index = file.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            file = file.substring(index + 1);
                        }
                    }
                    // Posts under the same id as the foreground notification, so the running
                    // notification is updated rather than a new one added.
                    Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.music.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // The item is marked CANCELLED for any matching result, but only a tracked
                    // download counts down activeDownloads.
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // The downloader's message is forwarded with the URI when present; otherwise
                    // the message-less error is sent.
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.music.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.music.app.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.music.app.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFile. SAVED stamps lastSaveTime and is
     * rebroadcast, and every outcome clears savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // For example, a change at 100 followed by SAVED at 250 leaves
                    // hasUnsavedChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.music.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.music.app.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.music.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.music.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads and merge-and-delete loads, which are told apart by the echoed
     * MERGE_AND_DELETE flag. Plain results are matched against currentFile or loadingFile. Merge
     * errors and cancellations produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean handled = false;
                    // Merge mode needs a map already registered under the loaded name. The current
                    // map's items are merged into that map, which then becomes current under the
                    // current file's name. The loaded file is deleted, its name is marked as not
                    // found and its registry entry is removed, so each such file is absorbed only
                    // once.
                    if (intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.stateListener = cacheListener;
                                if (cache != currentCache) {
                                    if (currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                }
                                currentCache = cache;
                                registerCache(currentFile, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory.
                                File file = getFileStreamPath(fileName);
                                final String fileStr = file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(fileStr);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // The merged content counts as a change, so the next save writes it
                            // out under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only to the current file. Through switchItem,
                        // items gathered in memory while the load ran are merged into the loaded
                        // map, which then becomes current.
                        if (fileName.equals(currentFile)) {
                            switchItem(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.music.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                // Ignored unless it is the load being tracked.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.example.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                // In merge mode a missing file only marks the name, so mergeCache skips it later.
                // In plain mode a missing file of the tracked load is reported as an error.
                if (intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.music.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater's replies for downloads that were tagged with another cache file.
     * SAVED sends any autoplay intent and always broadcasts DOWNLOADED. Each outcome counts down
     * activeDownloads only when the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.music.app.extra.PATH");
                    if (intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Cancelled
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.music.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled handoff ends the download's tracking without any broadcast.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An updater error is likewise only counted down; no ERROR broadcast is sent.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
