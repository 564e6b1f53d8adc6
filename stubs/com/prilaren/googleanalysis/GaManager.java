// Stand-in for the remote analytics service: each event is only written to the log.
package com.prilaren.googleanalysis;

import android.util.Log;

public class GaManager {

    private static final String TAG = "GaManager";

    public static void sendEvent(String event) {
        Log.i(TAG, event);
    }

    public static void sendEventWithParam(String event, String param) {
        Log.i(TAG, event + " " + param);
    }

    public static void sendUserEvent(String event, String param) {
        Log.i(TAG, "user " + event + " " + param);
    }

    public static void sendEventWithTwoParams(String event, String paramName, String paramValue) {
        Log.i(TAG, event + " " + paramName + "=" + paramValue);
    }
}
