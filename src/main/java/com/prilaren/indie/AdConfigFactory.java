/*
 * Builds the AdConfig the app uses from fixed placement IDs, flags and identifiers, plus the
 * class-wide CDN source and app version. createConfig first calls warmUp with the context and then
 * assembles the values. The context is not otherwise read. Each call returns a new AdConfig.
 */
package com.prilaren.indie;

import android.content.Context;

import com.prilaren.AdConfig;
import com.prilaren.cdn.CdnSource;
import com.prilaren.feedback.AppVersion;

public final class AdConfigFactory {

    /**
     * CDN source and app version below are shared by every config this class builds.
     */
    private static final CdnSource adSource = CdnSource.DEFAULT;

    private static final AppVersion appVersion = AppVersion.VERSION_CN;

    public static AdConfig createConfig(Context context) {
        warmUp(context);

        String interstitialAdPlacementId = "ADMOB_INTERSTITIAL_AD_UNIT_ID";
        String launchAdPlacementId = "ADMOB_LAUNCH_AD_UNIT_ID";
        // The start and collection placement IDs are empty, ads are enabled, and both "at first"
        // flags are false.
        String startAdPlacementId = "";
        String collectionPlacementId = "";
        boolean adEnabled = true;
        boolean showLaunchAdAtFirst = false;
        boolean showInterstitialAdAtFirst = false;

        String dreamAdId = "ADMOB_APP_ID";
        String appsFlyerId = "APP_KEY_PLACEHOLDER";
        String packageName = "com.ryzenrise.indie.cn";
        String feedbackId = "intromaker";

        // Arguments must follow AdConfig's constructor order: four placement IDs, three flags,
        // four identifiers, then source and version. Swapping two strings would still compile but
        // route the values to the wrong fields.
        return new AdConfig(interstitialAdPlacementId,
                launchAdPlacementId, startAdPlacementId, collectionPlacementId,
                adEnabled,
                showLaunchAdAtFirst,
                showInterstitialAdAtFirst,
                dreamAdId, appsFlyerId, packageName, feedbackId,
                adSource,
                appVersion);
    }

    private static void warmUp(Context context) {
    }
}
