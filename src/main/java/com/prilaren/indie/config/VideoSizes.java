package com.prilaren.indie.config;

import android.util.Size;

/**
 * Encoder sizes that keep the given width/height ratio, scaled so that the shorter side is at most
 * a limit, with even sides as encoders need.
 */
public class VideoSizes {

    /**
     * Recording size for the camera preview of viewWidth × viewHeight.
     */
    public static Size getRecordSize(int viewWidth, int viewHeight) {
        return fit(viewWidth, viewHeight, 720);
    }

    public static Size standardSize(int width, int height) {
        return fit(width, height, 720);
    }

    public static Size highQualitySize(int width, int height) {
        return fit(width, height, 1080);
    }

    public static Size captureSize(int width, int height) {
        return fit(width, height, 1080);
    }

    /**
     * Example: 1080 × 2340 with a limit of 720 gives 720 × 1560. A size not yet known (0 or
     * less) gives the 9:16 size of the limit.
     */
    private static Size fit(int width, int height, int maxShortSide) {
        if (width <= 0 || height <= 0) {
            return new Size(maxShortSide, even(maxShortSide * 16f / 9));
        }
        float scale = Math.min(1f, maxShortSide * 1f / Math.min(width, height));
        return new Size(even(width * scale), even(height * scale));
    }

    private static int even(float value) {
        return Math.max(2, Math.round(value / 2) * 2);
    }
}
