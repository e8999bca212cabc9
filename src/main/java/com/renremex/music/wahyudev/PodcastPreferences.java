/*
 * Holds static player settings; the class cannot be instantiated, and the player type ignores the
 * context.
 */
package com.renremex.music.wahyudev;

import android.content.Context;

/**
 * Player settings the audio screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app offers no other player than the stream player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
