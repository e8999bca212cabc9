/*
 * Gives fixed answers to the cache and download checks, and every call returns the same constant,
 * so callers never see these settings change.
 */
package com.renremex.music.wahyudev;

/**
 * The app's cache and download settings. The app has no settings screen for them, so they keep
 * their plain values: caching on, automatic download off, downloads allowed.
 */
public final class NetworkSettings {

    private NetworkSettings() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
