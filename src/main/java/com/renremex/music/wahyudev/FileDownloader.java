/*
 * Downloads one file per request, in queue order, on the IntentService worker thread. Cancel
 * requests are recorded in onStartCommand, before they queue, so that a download already running
 * can see them. A download streams into a ".part" file beside the target and renames it only on
 * success, so the target file exists only when complete. Every outcome is broadcast locally as a
 * new Intent carrying the request's extras. An ERROR broadcast adds a message, and a PROGRESS
 * broadcast adds byte counts.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each report carries the request's extras. The CANCEL
 * action stops every download of its URI requested before it, running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * The time of the last cancel request for each URI.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, not after the downloads queued before it.
        if ("com.example.music.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP extra, the cancel is stamped with the current time, so it covers
            // every request stamped earlier.
            cancelTimes.put(intent.getStringExtra("com.example.music.app.extra.FROM_URI"),
                    intent.getLongExtra("com.example.music.app.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Action intents such as CANCEL also reach this queue through super.onStartCommand, but
        // they were fully handled there, so only intents without an action are downloads.
        if (intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.example.music.app.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Checked before any network work, so a request queued behind a later cancel is reported
        // CANCELLED without connecting.
        if (isCancelled(intent, fromUri)) {
            broadcast("com.example.music.app.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        // Since a target only appears through the rename below, an existing one is a finished
        // download. It is reported DOWNLOADED unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra("com.example.music.app.extra.OVERWRITE", false)) {
            broadcast("com.example.music.app.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.music.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Accepts any 2xx status; for example 206 passes, while 304 or 404 produce an ERROR
            // broadcast.
            if (code / 100 != 2) {
                broadcastError(intent, getString(R.string.cache_error_http, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.music.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type without parameters, in lower case. For example,
            // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup in the list.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, getString(R.string.cache_error_unacceptable_type, type, fromUri));
                return;
            }
            broadcast("com.example.music.app.FileDownloader.broadcast.DOWNLOADING", intent);
            // HttpURLConnection gives -1 here when the length is unknown, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(intent, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS broadcast each 500 ms. Because lastProgressTime
                    // starts at 0, the first chunk always reports.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtras(intent);
                        progress.putExtra("com.example.music.app.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.music.app.extra.TOTAL_BYTES", total);
                        broadcast("com.example.music.app.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcast("com.example.music.app.FileDownloader.broadcast.CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("com.example.music.app.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Removes a partial file so that it never lingers after an error. The early returns
            // above also pass through the finally block, which disconnects.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled when the last cancel for its URI is at or after the request's
        // stamp. For example, a cancel stamped 1000 stops a request stamped 900 but not one
        // stamped 1100. A request without a TIMESTAMP counts as 0, so any cancel of its URI stops
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.example.music.app.extra.TIMESTAMP", 0);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtras(request);
        error.putExtra("com.example.music.app.extra.ERROR_MESSAGE", message);
        broadcast("com.example.music.app.FileDownloader.broadcast.ERROR", error);
    }

    private void broadcast(String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
