/*
 * Background worker that writes the AudioCacheMap registered under a file name to that file in the
 * app's private storage, and broadcasts SAVED, CANCELLED or ERROR together with the file name. It
 * runs in the foreground with a sync-icon notification. writeCache and buildNotification are also
 * used by AudioCacheUpdater.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, and answers
 * with SAVED, CANCELLED (no map registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this service with startForegroundService.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.app.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.example.music.app.AudioCacheSaver.broadcast.SAVED";
        // With no registered map there is nothing to write, and the old file is left as it is.
        if (cache == null) {
            action = "com.example.music.app.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCache(this, fileName, cache);
            } catch (IOException e) {
                action = "com.example.music.app.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to a temporary file first, so a failed save leaves the old file whole.
     */
    static void writeCache(Context context, String fileName, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // For example, "cache.dat" is written to "cache.dat.tmp" and then renamed over
        // "cache.dat".
        File temp = context.getFileStreamPath(fileName + ".tmp");
        // try-with-resources flushes and closes the stream before the rename.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            cache.save(out);
        }
        // renameTo reports failure by returning false rather than throwing, so the temporary file
        // is removed here and the failure is raised as IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    static Notification buildNotification(Context context) {
        // The notification has no title or text; it shows only the sync icon and no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
