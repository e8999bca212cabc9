/*
 * Enum with a single value, so STREAM is the only player kind a caller can choose.
 */
package com.renremex.music.wahyudev;

/**
 * The kind of player the audio screens run. The app's lists play as streams of tracks.
 */
public enum PlayerType {
    STREAM
}
