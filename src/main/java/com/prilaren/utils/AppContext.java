package com.prilaren.utils;

import android.content.Context;

/** The application context, set by App.onCreate before anything reads it. */
public final class AppContext {

    public static Context context;

    private AppContext() {
    }
}
