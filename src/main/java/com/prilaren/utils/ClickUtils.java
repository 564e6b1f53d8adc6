package com.prilaren.utils;

import android.os.SystemClock;

/**
 * Debounce: a click within 500 ms of the last accepted one is not valid.
 */
public final class ClickUtils {

    private static final long INTERVAL_MS = 500;

    private static long lastClickTime = -INTERVAL_MS;

    private ClickUtils() {
    }

    public static synchronized boolean isValidClick() {
        long since = SystemClock.elapsedRealtime() - lastClickTime;
        if (since >= 0 && since < INTERVAL_MS) {
            return false;
        }
        lastClickTime += since;
        return true;
    }
}
