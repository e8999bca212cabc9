/*
 * Background worker that loads a cache file from the app's private files into a new AudioCacheMap,
 * registers the map with AudioCacheService under the file name, and broadcasts the outcome
 * locally. The reply carries the file name and the request's MERGE_AND_DELETE flag unchanged, so
 * the receiver can match it to its request.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService, and answers with LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE
 * back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
        String action = "com.example.music.app.AudioCacheLoader.broadcast.LOADED";
        // A missing file is reported as FILE_NOT_FOUND, not as an error, and nothing is
        // registered.
        if (!getFileStreamPath(fileName).exists()) {
            action = "com.example.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // IllegalArgumentException comes from load when a stored state name is unknown to
                // CacheState.valueOf.
                AudioCacheService.registerCache(fileName, readCache(this, fileName));
            } catch (IOException | IllegalArgumentException e) {
                action = "com.example.music.app.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.app.extra.FILENAME", fileName);
        // A request without the flag is answered with false.
        result.putExtra("com.example.music.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Builds a fresh map sized by getDefaultCacheSize() with no delete listener, then fills it
     * from the file; try-with-resources closes the stream even when load throws.
     */
    static AudioCacheMap readCache(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            cache.load(in);
        }
        return cache;
    }
}
