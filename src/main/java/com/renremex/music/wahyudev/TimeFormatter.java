/*
 * Turns a millisecond count into clock-style text, clamping negatives to zero and dropping partial
 * seconds.
 */
package com.renremex.music.wahyudev;

import java.util.Locale;

/**
 * Formats playback positions and durations for the player's time views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param millis A time in milliseconds
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // For 7384000: 7384 s, 2 h, 123 min mod 60 = 3, 7384 mod 60 = 4, giving 2:03:04.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
