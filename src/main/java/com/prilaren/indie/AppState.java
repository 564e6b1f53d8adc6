/*
 * Process-wide mutable flags and counters that screens share through static fields.
 */
package com.prilaren.indie;

public class AppState {

    public static boolean reexportRequested;

    public static boolean clearClipsOnReturn;

    public static volatile int unreadFeedbackCount;

    public static int musicCategoryIndex = 1;

}
