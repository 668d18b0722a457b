package com.mivorio.dev640835.app641925;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds, "m:ss".
     */
    public static String format(final int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
