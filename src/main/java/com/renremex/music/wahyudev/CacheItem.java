/*
 * Holds a mutable cache record with public fields, plus the state enum that its records and
 * CacheController's listener share.
 */
package com.renremex.music.wahyudev;

/**
 * The cache record of one track: the name of its file in the cache directory, its state, whether
 * the file is a complete download (locked), and the kept playback position in milliseconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean locked;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four fields into a new record, so the caller can change the copy while the
     * original keeps its values.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.locked = locked;
        item.progress = progress;
        return item;
    }
}
