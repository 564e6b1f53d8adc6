/*
 * Formats durations as minutes and seconds, and timestamps with a pattern the caller gives.
 */
package com.prilaren.indie.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * "mm:ss" of a duration in ms, for example 65000 gives "01:05".
     */
    public static String formatDuration(long ms) {
        // A negative duration counts as zero, and minutes do not wrap into hours, so 3,600,000 ms
        // gives "60:00".
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDate(String pattern, long timestampMs) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestampMs));
    }
}
