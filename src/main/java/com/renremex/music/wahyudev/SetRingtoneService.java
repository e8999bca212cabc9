/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * track, its asset folder and the ringtone type from the intent, builds the MediaStore values,
 * opens the track through openTrack and writes it with copy. Below Android Q it writes a file into
 * the public folder and then inserts a row pointing at it; from Q on it inserts the row first and
 * writes through the returned URI. The type picks both the folder, through getDirectoryName, and
 * the flag column, through getFlagColumn. Every outcome goes out as a local broadcast carrying the
 * default category.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset or a
 * remote file) to the public ringtones / notifications / alarms folder, enters it in the
 * MediaStore, makes it the default, and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.renremex.music.wahyudev.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * Unlike the other names this key does not use PREFIX, so receivers must read the message by
     * this exact string.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.renremex.music.wahyudev.extra.ERROR_MESSAGE";
    /**
     * Applies in milliseconds both to connecting and to each read of a remote track.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; there is no request to handle then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null || item.uri == null) {
                throw new IOException("No track given");
            }
            // The file name is the URI's last path segment, e.g. a URI ending in /songs/intro.mp3
            // gives intro.mp3; a URI with no path falls back to a fixed name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "ringtone.mp3";
            }
            // The MIME type follows the extension; an extension the map does not know leaves it
            // null, and audio/mpeg is stored instead.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    (item.title != null && item.title.length() > 0) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Flags the entry as a ringtone, notification or alarm sound to match the type.
            values.put(getFlagColumn(type), true);
            // Opened first, so a track that can't be read leaves no entry behind
            InputStream in = openTrack(item, folder);
            Uri ringtoneUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder and the
                // track is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    in.close();
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, getContentResolver().openOutputStream(ringtoneUri));
            } else {
                // Older versions write straight to the shared public folder, creating it when it
                // is missing.
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    in.close();
                    throw new IOException("Can't create " + dir);
                }
                File file = new File(dir, name);
                // The file is written first and its absolute path stored in DATA, which is how the
                // inserted row finds its content on these versions.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (ringtoneUri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // Only once the row exists is its URI made the default sound for the type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            broadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(error);
        }
    }

    private void broadcast(Intent intent) {
        // Receivers whose filters name the default category match these intents, and local
        // broadcasts stay within the app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type, such as TYPE_ALL, goes to the ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getFlagColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }

    /**
     * Opens the track: an asset of the playlist's folder, or the remote file from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the assets root: folder "music" and URI "a.mp3" open
        // "music/a.mp3", and with no folder the URI is opened as it is.
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode connects and reads the status; anything but 200, e.g. 404, disconnects
        // and fails with "HTTP 404 for" and the URL.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The caller owns the returned stream; copy closes it.
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the finally block closes both streams whether
     * or not the copy succeeds, so callers hand over both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
