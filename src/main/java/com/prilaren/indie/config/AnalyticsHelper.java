/*
 * Static pass-throughs that send analytics events to GaManager. Every method except logEvent
 * catches an OutOfMemoryError raised while sending and drops it, so the caller carries on without
 * that error.
 */
package com.prilaren.indie.config;

import com.prilaren.googleanalysis.GaManager;

public class AnalyticsHelper {

    public static void logEvent(String event) {
        GaManager.sendEvent(event);
    }

    public static void logEventWithParam(String event, String paramInfo) {
        try {
            GaManager.sendEventWithParam(event, paramInfo);
        }catch (OutOfMemoryError error){

        }
    }

    /**
     * Forwards to logEventWithTwoParams, so paramInfo becomes the parameter name and version
     * becomes its value.
     */
    public static void logEventWithParam(String event, String paramInfo, String version) {
        logEventWithTwoParams(event, paramInfo, version);
    }

    public static void logUserEvent(String event, String paramInfo) {
        try {
            GaManager.sendUserEvent(event, paramInfo);
        }catch (OutOfMemoryError error) {

        }
    }

    public static void logEventWithTwoParams(String event, String paramName, String paramValue) {
        try {
            GaManager.sendEventWithTwoParams(event, paramName, paramValue);
        }catch (OutOfMemoryError error){

        }
    }

}
