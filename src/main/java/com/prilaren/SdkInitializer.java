package com.prilaren;

import android.content.Context;

import com.prilaren.cdn.CdnManager;
import com.prilaren.feedback.FeedbackManager;

/** Sets the app's modules up once, after the user accepted the agreement. */
public final class SdkInitializer {

    private static AdConfig config;

    private SdkInitializer() {
    }

    public static synchronized void init(Context context, AdConfig adConfig) {
        if (config != null) {
            return;
        }
        config = adConfig;
        // The app's resources sit under its feedback id on the CDN, for its own and shared files.
        CdnManager.getInstance().init(adConfig.feedbackId, adConfig.feedbackId, adConfig.adSource);
        FeedbackManager.getInstance().init(adConfig.feedbackId, adConfig.appVersion);
    }

    public static AdConfig getConfig() {
        return config;
    }
}
