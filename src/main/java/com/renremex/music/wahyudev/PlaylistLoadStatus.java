/*
 * Lists the states a playlist manager reports: the running phases of loading, expanding and
 * saving, each followed by its success or error value (cancellation for loading and expanding),
 * plus UNKNOWN.
 */
package com.renremex.music.wahyudev;

/**
 * What a playlist manager is doing or last did with its playlist. The managers persist the name
 * in their preferences and send it in their broadcasts.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
