/*
 * Turns a duration in milliseconds into an mm:ss string rounded to the nearest second; minutes are
 * not wrapped into hours.
 */
package com.prilaren.album.util;

public class DurationFormatter {

    /**
     * 格式化视频时长
     */
    public static String formatDuration(long duration) {
        long minute = duration / (60 * 1000);
        // For example, 119,600 ms gives minute 1, and the remainder 59,600 rounds to 60 seconds,
        // so the check below produces 02:00.
        long second = Math.round((duration % (60 * 1000)) / 1000f);
        // Rounding may yield a full minute
        if (second == 60) {
            minute++;
            second = 0;
        }
        StringBuilder sb = new StringBuilder();

        String minuteString = (minute < 10 ? "0" + minute : minute + "") + ":";
        sb.append(minuteString);

        sb.append(second < 10 ? "0" + second : second + "");

        return sb.toString();
    }
}
