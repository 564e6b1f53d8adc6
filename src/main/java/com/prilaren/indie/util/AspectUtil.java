package com.prilaren.indie.util;

import android.graphics.Rect;

/**
 * Aspect-ratio geometry.
 */
public class AspectUtil {

    /**
     * The smallest rect of the given aspect (width / height) that covers width x height, centred
     * on it: a 3:4 aspect over 1080x1920 gives 1440x1920, left -180.
     */
    public static Rect getCoverRect(int width, int height, float aspect) {
        int coverWidth = width;
        int coverHeight = height;
        if (width * 1f / height < aspect) {
            coverWidth = Math.round(height * aspect);
        } else {
            coverHeight = Math.round(width / aspect);
        }
        int left = (width - coverWidth) / 2;
        int top = (height - coverHeight) / 2;
        return new Rect(left, top, left + coverWidth, top + coverHeight);
    }
}
