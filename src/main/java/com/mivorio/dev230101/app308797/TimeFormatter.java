package com.mivorio.dev230101.app308797;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public class TimeFormatter {
    /**
     * Gives "m:ss", for example 65000 gives "1:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
