package com.prilaren.indie;

public class AppState {

    public static boolean enabled;

    public static boolean locked;

    /**
     * volatile makes writes visible across threads, but ++ is still not atomic.
     */
    public static volatile int counter;

    public static int level = 1;

}
