/*
 * Converts dp to whole pixels by multiplying by the system display density and rounding; dpToPx
 * only delegates to dp2px.
 */
package com.prilaren.utils;

import android.content.res.Resources;

/**
 * dp to pixels at the screen's density.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }
}
