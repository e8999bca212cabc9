/*
 * Thread-safe, size-limited record of cached tracks keyed by URI, kept in an access-ordered
 * LinkedHashMap so the first entry is always the least recently used. Setters create records on
 * demand through record(). State changes and merges run trim() and then notify listeners outside
 * the lock. save and load share one binary layout: a count, then for each record its key, file
 * name, state name, locked flag and progress.
 */
package com.renremex.music.wahyudev;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file, keyed by the track's URI. The least recently used record
 * beyond the map's size is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String fileName, boolean deleted);
    }

    /**
     * With maxSize 0, any record in this map is dropped by the next trim.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory of the downloaded files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * Told after each state change, always outside this map's lock.
     */
    CacheController.CacheStateListener stateListener;
    DeleteListener deleteListener;
    private final int maxSize;
    /**
     * accessOrder true: get and put move a key to the end, so iteration starts at the least
     * recently used record.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * containsKey does not count as a use, so it leaves the recency order unchanged.
     */
    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the record, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as a use. Callers receive item.copy() rather than the stored record.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        // A record counts as downloaded when its locked flag is set, as AudioCacheUpdater does
        // after a finished download.
        return getItem(key).locked;
    }

    /**
     * The absolute path of the record's file, or an empty string when it has none.
     */
    public synchronized String getItemPath(String key) {
        String fileName = getItem(key).fileName;
        // Only the file name is stored, so the path is rebuilt against the current directory.
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    public synchronized String getItemKey(String key) {
        return contains(key) ? key : "";
    }

    /**
     * The path a download of the URI is written to: a name made from the URI, with the URI's
     * file extension, in the cache directory.
     */
    public String getTempPath(String key) {
        // nameUUIDFromBytes always gives the same name for the same URI, so a repeated download
        // writes to the same file; a URL ending in ".mp3" yields "<uuid>.mp3". The key must not be
        // null.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(directory, name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept; getItemPath joins it back to directory.
        record(key).fileName = new File(path).getName();
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The lock is released before notifyState, so the listener never runs while this map's
        // lock is held.
        synchronized (this) {
            record(key).state = state;
        }
        notifyState(key, state);
    }

    public synchronized void setFlag(String key, boolean flag) {
        record(key).locked = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public void updateItem(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = record(key);
            item.progress = progress;
            item.state = state;
        }
        notifyState(key, state);
    }

    /**
     * Copies every record of the other map into this one; where both hold a key, the other's
     * record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock alone and then inserted under this one's, so
        // the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll moves keys that already exist to the recent end, in the other map's iteration
            // order.
            items.putAll(copies);
        }
        // If the merged total exceeds maxSize, trimming can drop records that were just merged.
        trim();
    }

    public synchronized void save(DataOutputStream out) throws IOException {
        // Records are written in recency order, and load re-adds them in that order, so the order
        // survives a round trip.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // The state is stored by enum name, so a file naming a constant that no longer exists
            // fails in load with IllegalArgumentException.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.locked);
            out.writeInt(item.progress);
        }
    }

    public synchronized void load(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // When a key appears twice in a file, both entries update one record and the last
            // values win.
            CacheItem item = record(in.readUTF());
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.locked = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    private CacheItem record(String key) {
        // This get also marks the key as used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyState(String key, CacheItem.CacheState state) {
        // The changed record is the most recent one, so trim drops only older records unless
        // maxSize is 0.
        trim();
        // The field is read once into a local, so a concurrent change cannot null it between the
        // check and the call.
        CacheController.CacheStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    /**
     * Drops the least recently used records beyond the size, deleting their downloaded files.
     */
    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            // Each pass removes one record under the lock and deletes its file outside it, so file
            // I/O never holds the lock.
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                key = eldest.getKey();
                item = eldest.getValue();
                items.remove(key);
            }
            // Records with no file name are dropped silently, without calling the delete listener.
            if (item.fileName.length() > 0) {
                File file = new File(directory, item.fileName);
                // A file that is already gone counts as deleted, so deleted is true.
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}
