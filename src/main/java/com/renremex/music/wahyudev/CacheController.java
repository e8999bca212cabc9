/*
 * Declares what a bound client can do with the cache through one interface. It can select or merge
 * a cache file, queue, cancel, delete and download items, and read or set a record's state,
 * progress and flag. Items are named by the track's URI string, and CacheStateListener receives
 * the state changes.
 */
package com.renremex.music.wahyudev;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients: the records of the current cache file, keyed
 * by the track's URI, and the downloads into the cache directory.
 */
public interface CacheController {

    /**
     * Told of every state set on a record of the current cache.
     */
    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    String getDirectory();

    void selectCache(String fileName);

    void mergeCache(String fileName);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String uriString);

    boolean hasItem(String uriString);

    boolean isDownloaded(String uriString);

    String getItemPath(String uriString);

    String getItemKey(String uriString);

    void setItemState(String uriString, CacheItem.CacheState state);

    void setItemProgress(String uriString, int progress);

    void setItemFlag(String uriString, boolean flag);

    /**
     * Sets progress and state in one call, where setItemProgress and setItemState set one each.
     */
    void updateItem(String uriString, int progress, CacheItem.CacheState state);
}
