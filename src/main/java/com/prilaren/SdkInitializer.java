package com.prilaren;

import android.content.Context;

import com.prilaren.ad.AdManager;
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
        // The app shows its banner, interstitial and launch ads under the one switch.
        AdManager.getInstance().init(adConfig.collectionPlacementId, adConfig.interstitialAdPlacementId,
                adConfig.startAdPlacementId, adConfig.launchAdPlacementId, null, adConfig.dreamAdId,
                adConfig.adEnabled, adConfig.adEnabled, adConfig.adEnabled);
    }

    public static AdConfig getConfig() {
        return config;
    }
}
