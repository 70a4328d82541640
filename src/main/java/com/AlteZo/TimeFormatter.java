package com.AlteZo;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds: 65000 gives "1:05", 3725000 gives "62:05". A negative
     * position gives "0:00".
     */
    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
