/*
 * Holds the settings SdkInitializer.init stores once and hands out through getConfig. Every field
 * is public and final and is set only in the constructor, so a config never changes after it is
 * built. Its placement ids, adEnabled, feedbackId, adSource and appVersion are passed on to the
 * CDN, feedback and ad managers.
 */
package com.prilaren;

import com.prilaren.cdn.CdnSource;
import com.prilaren.feedback.AppVersion;

/** What SdkInitializer sets the app's modules up with. */
public class AdConfig {

    public final String interstitialAdPlacementId;
    public final String launchAdPlacementId;
    public final String startAdPlacementId;
    public final String collectionPlacementId;
    /**
     * SdkInitializer passes this one flag as each of the three ad-format switches of
     * AdManager.init.
     */
    public final boolean adEnabled;
    public final boolean showLaunchAdAtFirst;
    public final boolean showInterstitialAdAtFirst;
    public final String dreamAdId;
    public final String appsFlyerId;
    public final String packageName;
    /**
     * SdkInitializer uses this value as both CDN ids and as the feedback server's appId.
     */
    public final String feedbackId;
    public final CdnSource adSource;
    public final AppVersion appVersion;

    /**
     * Arguments are positional and many share the type String, so a swapped pair still compiles;
     * keep the order of call sites in step with this list.
     */
    public AdConfig(String interstitialAdPlacementId, String launchAdPlacementId, String startAdPlacementId,
                    String collectionPlacementId, boolean adEnabled, boolean showLaunchAdAtFirst,
                    boolean showInterstitialAdAtFirst, String dreamAdId, String appsFlyerId,
                    String packageName, String feedbackId, CdnSource adSource, AppVersion appVersion) {
        this.interstitialAdPlacementId = interstitialAdPlacementId;
        this.launchAdPlacementId = launchAdPlacementId;
        this.startAdPlacementId = startAdPlacementId;
        this.collectionPlacementId = collectionPlacementId;
        this.adEnabled = adEnabled;
        this.showLaunchAdAtFirst = showLaunchAdAtFirst;
        this.showInterstitialAdAtFirst = showInterstitialAdAtFirst;
        this.dreamAdId = dreamAdId;
        this.appsFlyerId = appsFlyerId;
        this.packageName = packageName;
        this.feedbackId = feedbackId;
        this.adSource = adSource;
        this.appVersion = appVersion;
    }
}
