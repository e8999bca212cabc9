/*
 * Background worker that marks one downloaded track in a named cache file. It uses the map
 * registered for the file, or else loads it from disk or starts an empty one, and registers that
 * map. It then records the path, the locked flag and the DOWNLOADED state, and writes the file
 * back. The outcome goes out as SAVED or ERROR with every extra of the request copied in.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, saves that file and answers with SAVED or ERROR, passing the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this service with startForegroundService.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.app.extra.KEY");
        String path = intent.getStringExtra("com.example.music.app.extra.PATH");
        String action = "com.example.music.app.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // Registering the map makes later requests for the same file reuse it instead of
            // reading the file again.
            if (cache == null) {
                cache = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readCache(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(fileName, cache);
            }
            // setState comes last, so any state listener sees the path and flag already in place;
            // it also trims the map.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, fileName, cache);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.example.music.app.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies KEY, PATH, AUDIO_CACHE_FILENAME and any other extras of the request
        // into the reply.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
