// Stand-in for the exposure-tracking analytics SDK (a remote service, not rebuilt): logs what it is given.
package com.prilaren.tracker;

import android.app.Application;
import android.util.Log;
import android.view.View;

public final class ExposureTracker {

    private static final String TAG = "ExposureTracker";

    private ExposureTracker() {
    }

    public static void init(boolean debug, Application app) {
        Log.d(TAG, "init debug=" + debug);
    }

    public static void track(View view) {
        Log.d(TAG, "track " + view);
    }

    public static void release() {
        Log.d(TAG, "release");
    }
}
